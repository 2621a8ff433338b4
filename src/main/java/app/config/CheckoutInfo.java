/*
 * Mutable bean for the texts and flags of one checkout step: title, subtitle, hint, button label,
 * a count and required and optional flags. Setters store values as given with no checks, so
 * strings start null and the int and boolean fields start at zero and false until set.
 */
package app.config;

public class CheckoutInfo {
    private String buttonLabel;
    /**
     * count has no range check; zero or negative values are kept as given.
     */
    private int count;
    private String hint;
    private boolean optional;
    private boolean required;
    private int step;
    private String subtitle;
    private String title;

    public String getHint() {
        return this.hint;
    }

    public String getButtonLabel() {
        return this.buttonLabel;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isRequired() {
        return this.required;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
