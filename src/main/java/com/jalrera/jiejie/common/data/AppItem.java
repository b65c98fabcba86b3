/*
 * JSON-mapped pair of a package name and its version code.
 */
package com.jalrera.jiejie.common.data;

import com.jalrera.library.json.JsonInterface;

public class AppItem implements JsonInterface{
    public String PackageName;
    public int VersionCode;
}
