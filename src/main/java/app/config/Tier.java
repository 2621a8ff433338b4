package app.config;

// Level
public class Tier {

    private int rank;
    private String label;
    private int level;

    public int getRank() {
        return this.rank;
    }

    public String getLabel() {
        return this.label;
    }

    public void setRank(int r) {
        this.rank = r;
    }

    public void setLabel(String s) {
        this.label = s;
    }

    public void setLevel(int r) {
        this.level = r;
    }

}
