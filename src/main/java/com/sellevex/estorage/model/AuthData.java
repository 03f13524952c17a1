/*
 * Holds eight public string fields for account and session details, all null until assigned.
 */
package com.sellevex.estorage.model;

public class AuthData {
    public String status;
    public String service;
    public String hash;
    public String fullname;
    public String email;
    public String description;
    public String session;
    public String server;
}
