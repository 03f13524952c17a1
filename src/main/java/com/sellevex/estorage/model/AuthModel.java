/*
 * Holds username, service and password. The constructor takes service before password.
 */
package com.sellevex.estorage.model;

public class AuthModel {
    public String username;
    public String password;
    public String service;

    public AuthModel(String aUsername, String aService, String aPassword){
        this.username = aUsername;
        this.service = aService;
        this.password = aPassword;
    }
}
