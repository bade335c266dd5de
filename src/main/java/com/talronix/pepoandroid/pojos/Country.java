/*
 * A serializable value holder for a country's dial code, code and name, read and written through
 * plain getters and setters.
 */
package com.talronix.pepoandroid.pojos;

import java.io.Serializable;

public class Country implements Serializable {
    /**
     * A boxed Integer, so the dial code stays null until it is set.
     */
    private Integer dialCode;
    private String code;
    private String name;

    public Integer getDialCode() {
        return dialCode;
    }

    public void setDialCode(Integer dialCode) {
        this.dialCode = dialCode;
    }

    /**
     * @return The code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code The code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

}
