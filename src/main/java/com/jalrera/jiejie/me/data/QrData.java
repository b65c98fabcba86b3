/*
 * Holds a QR code link and its expiry value exactly as received, with no conversion.
 */
package com.jalrera.jiejie.me.data;

import com.jalrera.library.json.JsonInterface;

/**
 * 微信扫二维码链接地址数据
 */
public class QrData implements JsonInterface {
    public String Url;  //二维码链接
    public int ExpiresIn;    //过期时间
}
