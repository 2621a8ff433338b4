/*
 * Wraps MaterialAlertDialogBuilder so every dialog built through it uses R.style.AlertDialogTheme
 * and so chained calls keep returning AppAlertDialogBuilder. Each overridden setter calls the
 * matching super method and returns this, so a chain such as
 * setTitle(...).setMessage(...).setPositiveButton(...) stays on this type. The with* methods are
 * extra names that forward to the neutral-button, dismiss-listener and title-resource setters.
 * show() is inherited, so a chain can end with show() or with create().
 */
package app.home.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import com.rpulsaonline.app.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AppAlertDialogBuilder extends MaterialAlertDialogBuilder {
    /**
     * The theme is fixed here and callers pass only the context, so this class cannot build a
     * dialog with another style.
     */
    public AppAlertDialogBuilder(Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    /**
     * Covariant return: each override narrows the return type to this class. Without it, a chain
     * would fall back to the Material builder type and lose access to the with* methods.
     */
    @Override
    public AppAlertDialogBuilder setAdapter(ListAdapter listAdapter, DialogInterface.OnClickListener onClickListener) {
        super.setAdapter(listAdapter, onClickListener);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setCancelable(boolean z) {
        super.setCancelable(z);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setIcon(Drawable drawable) {
        super.setIcon(drawable);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setMessage(CharSequence charSequence) {
        super.setMessage(charSequence);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setMultiChoiceItems(CharSequence[] charSequenceArr, boolean[] zArr, DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
        super.setMultiChoiceItems(charSequenceArr, zArr, onMultiChoiceClickListener);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setNegativeButton(int i, DialogInterface.OnClickListener onClickListener) {
        super.setNegativeButton(i, onClickListener);
        return this;
    }

    /**
     * Sets the neutral button, the third button beside positive and negative, from a string
     * resource id.
     */
    public AppAlertDialogBuilder withButton(int i, DialogInterface.OnClickListener onClickListener) {
        super.setNeutralButton(i, onClickListener);
        return this;
    }

    /**
     * Same as withButton, but takes literal text instead of a resource id. A later call to either
     * method replaces the neutral button set earlier.
     */
    public AppAlertDialogBuilder withButtonText(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        super.setNeutralButton(charSequence, onClickListener);
        return this;
    }

    /**
     * The listener runs when the dialog closes for any reason: a button, a back press or a
     * programmatic dismiss.
     */
    public AppAlertDialogBuilder withDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        super.setOnKeyListener(onKeyListener);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setPositiveButton(int i, DialogInterface.OnClickListener onClickListener) {
        super.setPositiveButton(i, onClickListener);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setNegativeButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        super.setNegativeButton(charSequence, onClickListener);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setPositiveButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        super.setPositiveButton(charSequence, onClickListener);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setSingleChoiceItems(ListAdapter listAdapter, int i, DialogInterface.OnClickListener onClickListener) {
        super.setSingleChoiceItems(listAdapter, i, onClickListener);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setSingleChoiceItems(CharSequence[] charSequenceArr, int i, DialogInterface.OnClickListener onClickListener) {
        super.setSingleChoiceItems(charSequenceArr, i, onClickListener);
        return this;
    }

    /**
     * Sets the title from a string resource id; setTitle(CharSequence) below takes literal text
     * instead.
     */
    public AppAlertDialogBuilder withTitleRes(int titleRes) {
        super.setTitle(titleRes);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setCustomTitle(View view) {
        super.setCustomTitle(view);
        return this;
    }

    /**
     * Returns the androidx AlertDialog; the dialog is only built here, not shown.
     */
    @Override
    public androidx.appcompat.app.AlertDialog create() {
        return super.create();
    }
}
