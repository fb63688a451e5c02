/*
 * Mutable holder for an account profile: username and email, whether the terms of use were
 * accepted and when, email confirmation timestamps, phone number and text-message settings, and a
 * Celsius preference. Apart from the private fields, every member is a plain getter or setter with
 * no validation or conversion. Every String field is therefore null until it is set, and every
 * boolean field is false.
 */
package com.melvivan.flameboss;

public class AccountInformation {
    private String username;
    private String email;
    private boolean termsOfUse;
    /**
     * Timestamps are kept as plain Strings and are never parsed or compared here.
     */
    private String termsAcceptedAt;
    private String confirmationSentAt;
    private String confirmedAt;
    /**
     * Kept separately from email, so a pending address can be held alongside the current one.
     */
    private String unconfirmedEmail;
    private String phone;
    private boolean textsEnabled;
    /**
     * The text-message confirmation fields mirror the email ones, with unconfirmedPhone standing
     * beside phone.
     */
    private String textConfirmationSentAt;
    private String textConfirmedAt;
    private String unconfirmedPhone;
    /**
     * Only a flag is stored; no temperature conversion happens in this class.
     */
    private boolean celsius;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isTermsOfUse() {
        return termsOfUse;
    }

    public void setTermsOfUse(boolean termsOfUse) {
        this.termsOfUse = termsOfUse;
    }

    public String getTermsAcceptedAt() {
        return termsAcceptedAt;
    }

    public void setTermsAcceptedAt(String termsAcceptedAt) {
        this.termsAcceptedAt = termsAcceptedAt;
    }

    public String getConfirmationSentAt() {
        return confirmationSentAt;
    }

    public void setConfirmationSentAt(String confirmationSentAt) {
        this.confirmationSentAt = confirmationSentAt;
    }

    public String getConfirmedAt() {
        return confirmedAt;
    }

    public void setConfirmedAt(String confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    public String getUnconfirmedEmail() {
        return unconfirmedEmail;
    }

    public void setUnconfirmedEmail(String unconfirmedEmail) {
        this.unconfirmedEmail = unconfirmedEmail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isTextsEnabled() {
        return textsEnabled;
    }

    public void setTextsEnabled(boolean textsEnabled) {
        this.textsEnabled = textsEnabled;
    }

    public String getTextConfirmationSentAt() {
        return textConfirmationSentAt;
    }

    public void setTextConfirmationSentAt(String textConfirmationSentAt) {
        this.textConfirmationSentAt = textConfirmationSentAt;
    }

    public String getTextConfirmedAt() {
        return textConfirmedAt;
    }

    public void setTextConfirmedAt(String textConfirmedAt) {
        this.textConfirmedAt = textConfirmedAt;
    }

    public String getUnconfirmedPhone() {
        return unconfirmedPhone;
    }

    public void setUnconfirmedPhone(String unconfirmedPhone) {
        this.unconfirmedPhone = unconfirmedPhone;
    }

    public boolean isCelsius() {
        return celsius;
    }

    public void setCelsius(boolean celsius) {
        this.celsius = celsius;
    }
}
