package com.jalrera.library.json;

/**
 * The result type of a request whose answer carries no data.
 */
public final class JsonVoid implements JsonInterface {
}
