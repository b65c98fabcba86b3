package com.jalrera.jiejie.ipc;

import com.jalrera.library.json.JsonInterface;

public class ClientStatus implements JsonInterface {
    public int LeftTime;

    public String LockDesc;

    public String Audio5;
    public String Audio10;
    public String AudioLock;
}
