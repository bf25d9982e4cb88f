/*
 * Plain holder of two version values, a description and a service text.
 */
package com.torlalix.aitixing.model;

public class Init {

    public String version;
    public int versionCode;
    public String description;
    public String service;
}
