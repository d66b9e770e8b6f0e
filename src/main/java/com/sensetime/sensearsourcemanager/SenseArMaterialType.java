package com.sensetime.sensearsourcemanager;

/**
 * 素材类型; the int is what a request sends.
 */
public enum SenseArMaterialType {
    /**
     * Effect goes out as 1 in a request's type field.
     */
    Effect(1);

    private final int value;

    SenseArMaterialType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
