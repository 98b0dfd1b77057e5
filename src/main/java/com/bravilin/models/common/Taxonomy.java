package com.bravilin.models.common;

/**
 * Plain holder of a taxonomy code with its type, classification and specialization.
 */
public class Taxonomy {
    public String code;
    public String type;
    public String classification;
    public String specialization;
}
