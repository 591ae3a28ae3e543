/*
 * Stand-in for the support library's alert dialog under its shrunk name, which no served
 * library holds. It is built on the platform's AlertDialog with only the members this app calls.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

	protected c(Context context){
		super(context);
	}

	/**
	 * What the builder collects before it creates the dialog.
	 */
	public static class Params {
		public Context a;
		public CharSequence f;
		public CharSequence l;
		public DialogInterface.OnClickListener n;
		CharSequence message;
		View view;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnCancelListener cancelListener;
	}

	/**
	 * The builder: a.a is the context, a.f the title, a.l and a.n the negative button.
	 */
	public static class a {
		public final Params a = new Params();

		public a(Context context){
			this.a.a = context;
		}

		public a a(View view){
			this.a.view = view;
			return this;
		}

		public a b(CharSequence message){
			this.a.message = message;
			return this;
		}

		public a a(DialogInterface.OnClickListener positiveListener){
			this.a.positiveListener = positiveListener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener cancelListener){
			this.a.cancelListener = cancelListener;
			return this;
		}

		public c a(){
			c dialog = new c(this.a.a);
			dialog.setTitle(this.a.f);
			if(this.a.message != null){
				dialog.setMessage(this.a.message);
			}
			if(this.a.view != null){
				dialog.setView(this.a.view);
			}
			if(this.a.positiveListener != null){
				dialog.setButton(BUTTON_POSITIVE, this.a.a.getText(android.R.string.ok), this.a.positiveListener);
			}
			if(this.a.l != null){
				dialog.setButton(BUTTON_NEGATIVE, this.a.l, this.a.n);
			}
			dialog.setOnCancelListener(this.a.cancelListener);
			return dialog;
		}
	}
}
