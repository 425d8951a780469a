/*
 * A modal dialog with a text field and OK and Cancel buttons that asks the FileChooser either to
 * create a folder or to rename a file. show(title, action) stores which of the two is wanted
 * before displaying it, and OK passes the typed text to createFolder for action 0 or to rename for
 * action 1, then closes.
 */
package com.melmenix.android.nightjarbeta2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * This class handle if the user want to rename files and folders and if the 
 * user want to create a folder. 
 * 
 */
public class InputDialog extends Dialog{

	public LinearLayout root;
	public Context context;
	public EditText editText;
	/**
	 * 0 means create a folder and 1 means rename; set by show(String, int).
	 */
	public int action;					//type of action what user want to do.
	
	/**
	 * constructor for the folder create/rename dialog.
	 * @param context the context where it comes from.
	 */
	public InputDialog(Context context) {
		super(context);
		this.context=context;
		// The back key and outside taps cannot close it; only OK or Cancel do.
		this.setCancelable(false);
		root=new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		editText=new EditText(context);
		this.addContentView(root,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		root.addView(editText);
		Button okButton=new Button(context);
		okButton.setText("          OK          ");
		Button cancelButton=new Button(context);
		cancelButton.setText("          Cancel          ");
		LinearLayout buttonwrap = new LinearLayout(context);
		buttonwrap.addView(okButton);
		buttonwrap.addView(cancelButton);
		root.addView(buttonwrap);
		
		okButton.setOnClickListener(new View.OnClickListener(){	//what to do if ok clicked
			@Override
			public void onClick(View view) {
				// Any other action value passes the text nowhere and just closes the dialog.
				switch(action){	//depending on what the user want to do
				case 0:			//create a folder
					((FileChooser) InputDialog.this.context).createFolder(editText.getText().toString());
					break;
				case 1:			//or rename a file
					((FileChooser) InputDialog.this.context).rename(editText.getText().toString());
					break;
				}
				InputDialog.this.cancel();
			}

		});
		
		cancelButton.setOnClickListener(new View.OnClickListener(){		//what to do if the cancel button clicked

			@Override
			public void onClick(View view) {
				
				InputDialog.this.cancel();
				
			}
			
		});
	}
	/**
	 * set the Title and start showing the Dialog.
	 * @param title	String to set the Title.
	 * @param action Integer what the user want to do.
	 */
	public void show(String title,int action){
		
		// action must be set before showing because OK reads it when pressed; the plain show()
		// keeps the previous value, which starts at 0.
		this.action=action;		//depending on what the user want to do. 
		this.setTitle(title);
		this.show();
	}
}
