package com.dalnolix.android.model;

/**
 * A message for the React layer; Gson writes it as {"type":...,"data":...}.
 */
public class NativeToRNModel {
    private final String type;
    private final String data;

    public NativeToRNModel(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
