/*
 * Holds one package offer as a plain bean with a public no-argument constructor and a getter and
 * setter per field. Apart from key, which is attached after reading, every field is filled from
 * the stored node, and none is checked here.
 */
package com.rallenix.edu.model;

/**
 * One package offer. color is six hex digits without '#', and key is the database key set by
 * the reader.
 */
public class PackageModel {
    private String key;
    private String name;
    private String description;
    /**
     * price is a boxed Long, so it is null when absent and must be checked before unboxing.
     */
    private Long price;
    /**
     * Six digits such as ff8800 need a leading '#' before Android's Color.parseColor accepts them;
     * nothing here checks the length or the digits.
     */
    private String color;
    private String image;

    public PackageModel() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getPrice() {
        return price;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
