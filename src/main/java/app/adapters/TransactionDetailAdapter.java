/*
 * Shows label/value rows for a transaction's details and styles the last row as a bold total. A
 * value equal to the {HARGA} marker is replaced by the price, and the TextView showing it is
 * remembered so setPrice can update it in place. After the text is set, a posted step measures the
 * value's line count. Values longer than minLines collapse to four lines behind an expand arrow
 * that toggles them. Shorter values become selectable, and when the item's extras enable copy, a
 * tap or long press copies the value to the clipboard.
 */
package app.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;

import app.config.LabeledValue;

import com.rpulsaonline.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TransactionDetailAdapter extends RecyclerView.Adapter<TransactionDetailAdapter.DetailViewHolder> {
    
    /**
     * Holds the caller's list itself, since the constructor assigns it without copying; entries
     * are LabeledValue objects.
     */
    private final ArrayList items;
    String price;
    /**
     * TextView currently showing the price row, or null; it is cleared when its holder is rebound
     * to another row.
     */
    TextView priceText;
    Typeface bold, normal;
    /**
     * minLines is the collapse threshold; the fonts and colours are filled in from the first bound
     * row.
     */
    int labelColor, valueColor, minLines = 4;
   
    public TransactionDetailAdapter(ArrayList items, String price) {
        
        this.items = items;
        this.price = price;
    }
    
    private void toggleExpand(DetailViewHolder holder, Context context, View textView) {
        
        int lineCount = holder.valueText.getLineCount();
        // Values with at most minLines lines never toggle.
        if (lineCount > minLines) {
            // A collapsed value expands, losing the arrow and becoming selectable; an expanded
            // value collapses again and gets the arrow back.
            if (holder.valueText.getMaxLines() == minLines) {
                holder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.valueText.setTextIsSelectable(true);
                holder.valueText.setClickable(false);
            } else {
                holder.valueText.setTextIsSelectable(false);
                holder.valueText.setClickable(true);
                holder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, 
                ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
            }
            // A 7-line value collapsed to 4 expands to 7, and the next tap sets 4 again; the
            // literal 4 matches minLines' starting value.
            holder.valueText.setMaxLines(holder.valueText.getMaxLines() == minLines ? holder.valueText.getLineCount() : 4);
        }
    }
    
    private void copyValue(Context context, DetailViewHolder holder, View view) {

        ClipboardManager manager = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
        if (manager != null) {
            // The clip is labelled with the row's label and holds the item's value at the holder's
            // current position.
            manager.setPrimaryClip(ClipData.newPlainText(holder.labelText.getText(), ((LabeledValue) items.get(holder.getAdapterPosition())).getValue()));
            // The {STR} marker in the copied message is replaced by the row's label text.
            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", holder.labelText.getText()), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean onCopyLongClick(Context context, DetailViewHolder holder, View v) {

        ClipboardManager manager = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(holder.labelText.getText(), ((LabeledValue) items.get(holder.getAdapterPosition())).getValue()));
            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", holder.labelText.getText()), Toast.LENGTH_SHORT).show();
        }
        // Returning false leaves the long press unconsumed, so the view's click handling still
        // runs when the touch ends.
        return false;
    }

    private void bindExpandControl(DetailViewHolder holder, Context context, HashMap extras) {

        // Runs after layout, so getLineCount reflects the wrapped text instead of 0.
        if (holder.valueText.getLineCount() > minLines) {

            holder.valueText.setCompoundDrawablePadding(0);
            holder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, 
            ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
            holder.valueText.setMaxLines(minLines);
            holder.valueText.setTextIsSelectable(false);
            holder.valueText.setClickable(true);
            holder.valueText.setOnClickListener((v) -> toggleExpand(holder, context, v));
        } else {

            holder.valueText.setCompoundDrawablePadding(16);
            holder.valueText.setTextIsSelectable(true);
            holder.valueText.setClickable(true);
            // Setting max lines to the current line count fits the text exactly.
            holder.valueText.setMaxLines(holder.valueText.getLineCount());
            Object copy = extras.get("copy");
            // The stored value is read as a boolean; bindItem makes sure the key exists,
            // defaulting it to false.
            if (copy != null && (boolean) copy) {

                holder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(context, R.drawable.ic_baseline_content_copy_16),
                    null
                );
                holder.valueText.setOnClickListener((v) -> copyValue(context, holder, v));
                holder.valueText.setOnLongClickListener((v) -> onCopyLongClick(context, holder, v));
            } else {

                holder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.valueText.setOnClickListener(null);
            }
        }
    }
    
    public void bindItem(TransactionDetailAdapter.DetailViewHolder holder, int pos) {

        Context ctx = holder.itemView.getContext();
        // Fonts load from assets only once, and the default text colours are captured from the
        // first holder before any styling, so rows other than the last can be reset to them.
        if (bold == null) {

            bold = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.font_bold));
            normal = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.font));
            labelColor = holder.labelText.getCurrentTextColor();
            valueColor = holder.valueText.getCurrentTextColor();
        }
        HashMap extras = ((LabeledValue) items.get(pos)).getExtras();
        // A missing copy key defaults to false, so bindExpandControl always finds a value to read.
        if (!extras.containsKey("copy")) {

            extras.put("copy", false);
        }
        // The last position is the total row: the divider shows, the add text hides, and the text
        // is bold, on-surface coloured and end-aligned. The other rows restore the normal font and
        // the captured colours.
        if (pos == getItemCount() - 1) {
            
            holder.divider.setVisibility(View.VISIBLE);
            holder.addText.setVisibility(View.GONE);
            holder.labelText.setTypeface(bold);
            holder.labelText.setTextColor(MaterialColors.getColor(ctx, R.attr.colorOnSurface, Color.BLACK));
            holder.valueText.setTypeface(bold);
            holder.valueText.setTextColor(MaterialColors.getColor(ctx, R.attr.colorOnSurface, Color.BLACK));
            holder.valueText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {

            holder.divider.setVisibility(View.GONE);
            holder.addText.setVisibility(View.VISIBLE);
            holder.labelText.setTypeface(normal);
            holder.labelText.setTextColor(labelColor);
            holder.valueText.setTypeface(normal);
            holder.valueText.setTextColor(valueColor);
            holder.valueText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        holder.labelText.setText(((LabeledValue) items.get(pos)).getLabel());
        // The price row shows the price once one is set, and the raw value until then.
        if (((LabeledValue) items.get(pos)).getValue().equals("{HARGA}")) {

            priceText = holder.valueText;
            holder.valueText.setText(price == null ? ((LabeledValue) items.get(pos)).getValue() : price);
        } else {

            // A recycled holder that last showed the price loses that link, so setPrice cannot
            // write into an unrelated row.
            if (priceText == holder.valueText) {

                priceText = null;
            }
            holder.valueText.setText(((LabeledValue) items.get(pos)).getValue());
        }
        // Posted so the line count is measured after the new text has been laid out.
        holder.valueText.post(() -> bindExpandControl(holder, ctx, extras));
    }

    @Override
    public TransactionDetailAdapter.DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_details_list, parent, false);
        return new DetailViewHolder(rowItem);
    }

    /**
     * Stores the price for later binds and also updates the visible price row at once, if one is
     * bound.
     */
    public void setPrice(String price) {

        this.price = price;
        if (priceText != null) {

            priceText.setText(price);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TransactionDetailAdapter.DetailViewHolder holder, int position) {
        bindItem(holder, position);
    }

    static class DetailViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView labelText, addText, valueText;

        DetailViewHolder(View itemView) {

            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            labelText = itemView.findViewById(R.id.text);
            addText = itemView.findViewById(R.id.add);
            valueText = itemView.findViewById(R.id.text2);
        }
    }
}
