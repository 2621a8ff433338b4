package app.config;

public class Member {

    private String name;
    private String email;
    private String note;
    private String phone;

    private boolean premium;
    private boolean active;
    private boolean verified;

    private int position;

    public String getNote() {
        return this.note;
    }

    public int getPosition() {
        return this.position;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getEmail() {
        return this.email;
    }

    public String getName() {
        return this.name;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isPremium() {
        return this.premium;
    }

    public void setActive(boolean b) {
        this.active = b;
    }

    public void setNote(String s) {
        this.note = s;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setPremium(boolean b) {
        this.premium = b;
    }

    public void setPosition(int i) {
        this.position = i;
    }

    public void setPhone(String s) {
        this.phone = s;
    }

    public void setEmail(String s) {
        this.email = s;
    }

    public void setName(String s) {
        this.name = s;
    }

}
