/*
 * Mutable holder for a number, a text, an int array and a flag; each field is private and is set
 * only by its own setter, without any checks.
 */
package app.barcode;

public final class PDF417ExtraMetadata
{
    private int number;
    private String text;
    private int[] values;
    private boolean flag;
    
    public void setText(final String text) {
        this.text = text;
    }
    
    public void setFlag(final boolean flag) {
        this.flag = flag;
    }
    
    public void setValues(final int[] values) {
        this.values = values;
    }
    
    public void setNumber(final int number) {
        this.number = number;
    }
}
