/*
 * Holds the signed-in user's profile as plain mutable fields, each with a getter and setter.
 * Nothing is validated: a field never set stays null, 0 or false.
 */
package beldedor.solutions.teva.model;

/**
 * The signed-in user, from the "user" object of the sign-in answer. Role 4 cannot move passengers
 * between vehicles.
 */
public class User {

    private String email;
    private String imageUrl;
    private String userName;
    private String fullUserName;
    /**
     * Any int is accepted. This class enforces nothing about which roles exist.
     */
    private int role;
    /**
     * The QR text as a String. This class neither builds nor checks it.
     */
    private String qr;
    /**
     * Read through isShare and changed through setShare, with no other logic attached.
     */
    private boolean share;

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getImageUrl() { return imageUrl; }

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public String getFullUserName() { return fullUserName; }

    public void setFullUserName(String fullUserName) { this.fullUserName = fullUserName; }

    public int getRole() { return role; }

    public void setRole(int role) { this.role = role; }

    public String getQr() { return qr; }

    public void setQr(String qr) { this.qr = qr; }

    public boolean isShare() { return share; }

    public void setShare(boolean share) { this.share = share; }
}
