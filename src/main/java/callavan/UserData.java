/*
 * Holds one account as DatabaseManager reads and writes it: password hash, IP, premium flag and
 * email. Only the hash and the premium flag can change after construction; a null email stays
 * null.
 */
package callavan;

/** Los datos guardados de una cuenta; el correo puede ser null. */
public class UserData {
    private String hashedPassword;
    private final String ip;
    private boolean premium;
    private final String email;

    public UserData(String hashedPassword, String ip, boolean premium, String email) {
        this.hashedPassword = hashedPassword;
        this.ip = ip;
        this.premium = premium;
        this.email = email;
    }

    public String getHashedPassword() { return hashedPassword; }
    public void setHashedPassword(String hashedPassword) { this.hashedPassword = hashedPassword; }
    public String getIp() { return ip; }
    public boolean isPremium() { return premium; }
    public void setPremium(boolean premium) { this.premium = premium; }
    public String getEmail() { return email; }
}
