/*
 * Holds a web account's email and password, plus the confirmation and first and last names that
 * creating an account needs; the two-argument constructor leaves those three null. Fields are set
 * only in the constructors, and the getters return them unchanged.
 */
package com.bravara.model;

/**
 * A web (Dailey) account: the credentials, plus the confirmation and names used to create one.
 */
public class DaileyAccount {

    private String email;
    private String password;
    private String confirm;
    private String firstName;
    private String lastName;

    public DaileyAccount(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * Chains to the two-argument constructor for the credentials, then fills the three creation
     * fields.
     */
    public DaileyAccount(String email, String password, String confirm, String firstName, String lastName) {
        this(email, password);
        this.confirm = confirm;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getConfirm() {
        return confirm;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
