/*
 * Entry screen that guards the file browser with a password. On the first run it shows a
 * disclaimer, and a tap on the background leads through an explanation to a dialog where the
 * password is chosen. The password's SHA-256 hex string is stored in the preferences
 * "Nightjarprefz" under "pwd", and the "firststart" flag is cleared. On later runs a tap opens a
 * password dialog whose input is hashed the same way and compared with the stored string. On a
 * match the plain password is kept and passed to FileChooser in the intent extra "pwd".
 */
package com.melmenix.android.nightjarbeta2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NightjarActivity extends Activity {

	/**
	 * Set only by a successful checkPassword, so startBrowsing sends the password that matched.
	 */
	private String pass="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout root = new LinearLayout(this);
		root.setBackgroundResource(R.drawable.njsmall);
		
		setContentView(root);
		//check if it ist the first start of the program...

		if(isFirstStart()){
			showInfo();
		}
		
		root.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The flag is read on every tap, so a first-run user who cancels the password
				// dialog goes through the explanation again on the next tap.
				if(isFirstStart()){
					firstStartInfo();
				}else{
					passDialog();
				}
			}
		});
	}
	
	public void firstStartInfo(){
		final Dialog dialog=new Dialog(this);
		dialog.setCanceledOnTouchOutside(true);
		final LinearLayout root=new LinearLayout(this);
		dialog.setContentView(root);
		root.setOrientation(LinearLayout.VERTICAL);
		
		TextView text=new TextView(this);
		text.setTextSize(20);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.rgb(255,100,100));
		text.setText("-Choose a password-");
		root.addView(text);
		
		TextView text2=new TextView(this);
		text2.setTextSize(18);
		text2.setGravity(Gravity.CENTER);
		text2.setText("This is the first time you start Nightjar.You will now enter a password that is used as a key to encrypt/decrypt files.\nOnce you have chosen the key and encrypted files with it you con not decrypt them without the key.So REMEMBER the password and KEEP IT SAVE from others!!!\nFrom the next start on Nightjar will ask you for your password once and will store it for the time it runs.You can now enter your password.");
		root.addView(text2);

		TextView text3=new TextView(this);
		text3.setTextSize(16);
		text3.setTextColor(Color.rgb(255,80,80));
		text3.setGravity(Gravity.CENTER);
		text3.setText("Note: if you have already chosen a password in a previous version of Nightjar and encrypted files with it, you have to use the same password again to decrypt those files!");
		root.addView(text3);
		
		root.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		// Any way of cancelling this dialog, whether a tap on the text, a tap outside or the back
		// key, moves on to choosing the password.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				firstPassDialog();
			}
		});
		
		dialog.show();
		
	}
	
	public void firstPassDialog(){
		final Dialog dialog=new Dialog(this);
		// Not cancelable, so only OK or Cancel closes it, and Cancel stores nothing.
		dialog.setCancelable(false);
		dialog.setTitle("      Enter Your New Password     ");
		final LinearLayout foot=new LinearLayout(this);
		dialog.addContentView(foot,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		foot.setOrientation(LinearLayout.VERTICAL);
		final EditText editText=new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		foot.addView(editText);
		Button okButton=new Button(this);
		okButton.setText("          OK          ");
		CheckBox cb=new CheckBox(this);
		cb.setChecked(false);
		cb.setText("Show Password");
		// Unchecking restores the masking; a null transformation shows the text plainly.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					editText.setTransformationMethod(null);
				}else{
					editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				
			}
		});
		foot.addView(cb);
		Button cancelButton=new Button(this);
		cancelButton.setText("        Cancel        ");
		LinearLayout buttonwrap = new LinearLayout(this);
		buttonwrap.addView(okButton);
		buttonwrap.addView(cancelButton);
		foot.addView(buttonwrap);
		
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The text is stored as typed, with no second entry to confirm it.
				createPassword(editText.getText().toString());
				Toast.makeText(view.getContext(), "Password Created.", Toast.LENGTH_SHORT).show();
				dialog.cancel();
			}

		});
		
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				dialog.cancel();
				
			}
			
		});
		
		dialog.show();
	}
	
	public void passDialog(){
		final Dialog dialog=new Dialog(this);
		dialog.setCancelable(false);
		dialog.setTitle("      Enter Password      ");
		final LinearLayout foot=new LinearLayout(this);
		dialog.addContentView(foot,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		foot.setOrientation(LinearLayout.VERTICAL);
		final EditText editText=new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		foot.addView(editText);
		Button okButton=new Button(this);
		okButton.setText("          OK          ");
		CheckBox cb=new CheckBox(this);
		cb.setChecked(false);
		cb.setText("Show Password");
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					editText.setTransformationMethod(null);
				}else{
					editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				
			}
		});
		foot.addView(cb);
		Button cancelButton=new Button(this);
		cancelButton.setText("        Cancel        ");
		LinearLayout buttonwrap = new LinearLayout(this);
		buttonwrap.addView(okButton);
		buttonwrap.addView(cancelButton);
		foot.addView(buttonwrap);
		
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The dialog closes in both cases; after a wrong password the user taps the
				// background again to retry.
				if(checkPassword(editText.getText().toString())){
					startBrowsing();
				}else{
					Toast.makeText(view.getContext(), "WRONG PASSWORD ", Toast.LENGTH_SHORT).show();
				}
				dialog.cancel();
			}

		});
		
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				dialog.cancel();
				
			}
			
		});
		
		dialog.show();
	}
	
	public boolean checkPassword(String pass){
		// Same preferences file and key that createPassword writes.
		SharedPreferences settings = getSharedPreferences("Nightjarprefz", MODE_PRIVATE);
		String p=settings.getString("pwd", "");
		boolean correct=false;

		// Compares hex strings; the stored value came from this same sha256 method, so the same
		// input gives the same string.
		if(sha256(pass).equals(p)){
			this.pass=pass;
			correct=true;
		} 

		return correct;
	}
	
	public void createPassword(String pass){
		
		SharedPreferences settings = getSharedPreferences("Nightjarprefz", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Only the hash goes into the preferences; the plain password is not written here.
		editor.putString("pwd", sha256(pass));
		editor.putBoolean("firststart", false);
		editor.commit();
	}

	public boolean isFirstStart(){
		SharedPreferences settings = getSharedPreferences("Nightjarprefz", MODE_PRIVATE);
		return settings.getBoolean("firststart", true);
	}
	
	public void startBrowsing(){
		Intent browserIntent=new Intent(this,FileChooser.class);
		// The browser receives the plain text under "pwd", not the hash.
		browserIntent.putExtra("pwd", pass);
		startActivity(browserIntent);

	}
	
	public void showInfo(){
		final Dialog dialog=new Dialog(this);
		// Tapping outside or on the text closes it, and nothing follows the close.
		dialog.setCanceledOnTouchOutside(true);
		LinearLayout root=new LinearLayout(this);
		dialog.setContentView(root);
		root.setOrientation(LinearLayout.VERTICAL);
		
		TextView text=new TextView(this);
		text.setTextSize(30);
		text.setGravity(Gravity.CENTER);
		text.setText("-Welcome to Nightjar-");
		text.setTextColor(Color.rgb(100,255, 100));
		root.addView(text);
		
		TextView text2=new TextView(this);
		text2.setTextSize(22);
		text2.setGravity(Gravity.CENTER);
		text2.setText("Caution:\ndo not encrypt any system files!\n\nDisclaimer:\n This program is distributed WITHOUT ANY WARRANTY.Use this application on your own risk, we assume no liability for any damage.");
		
		root.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		root.addView(text2);
		
		dialog.show();
		 		
	}
	
	public String sha256(String s) {
		try {
			// Create SHA-256 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
			// getBytes uses the platform's default charset, so the hash of non-ASCII text depends
			// on it.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when SHA-256 is unavailable.
		return "";
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // Back closes this activity, and the event is still passed on to the default handler.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
