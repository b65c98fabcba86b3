package com.jalrera.jiejie.common.data;

import com.jalrera.library.json.JsonInterface;

/**
 * A managed device of the account. IsCurrent marks this phone.
 */
public class DeviceData implements JsonInterface {
    public String DeviceId;
    public String DeviceName;
    public boolean IsCurrent;
}
