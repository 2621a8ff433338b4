package app.config;

public class Login {

    private String username = "";
    private String password = "";

    public String getUsername() {
        return this.username == null ? "" : this.username;
    }

    public String getPassword() {
        return this.password == null ? "" : this.password;
    }

    public void setUsername(String s) {
        this.username = s;
    }

    public void setPassword(String s){
        this.password = s;
    }
}
