package com.jalrera.library.json;

/**
 * Marks a class whose public fields map one to one onto the keys of a JSON object.
 */
public interface JsonInterface {
}
