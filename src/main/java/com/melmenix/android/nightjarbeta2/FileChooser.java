/*
 * Encrypts, decrypts, deletes, renames, copies and moves files picked in a list activity. The
 * current directory and the selection (fileBuffer) are kept by FileChooserListAdapter. onCreate
 * turns the password extra into an AES key, builds one CTR encrypt cipher and one CTR decrypt
 * cipher that every later file operation shares, and starts two looper threads whose handlers show
 * or dismiss a progress dialog on request. Encryption rewrites a file in place as the ciphered
 * marker followed by the ciphered content, and isEncrypted deciphers the first marker-length bytes
 * and compares them with the marker. Cut or copy records the selection in movebuffer, and a later
 * paste replays it into the adapter's current path.
 */
package com.melmenix.android.nightjarbeta2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileChooser extends ListActivity {
	public FileChooserListAdapter fileChooserListAdapter;
	public File file;
	/**
	 * Target of encrypt() and decrypt(), which take no argument, so callers must set it first; the
	 * recursive walkers overwrite it at every step, and handler's progress dialog reads its name.
	 */
	public File currfile;

	public Thread processThread, processThread2;
	public ProgressDialog pd;
	/**
	 * Assigned on the two worker threads started at the end of onCreate, so each stays null until
	 * its thread has run Looper.prepare and built the handler.
	 */
	public Handler handler, handler2;
	/**
	 * One shared field reused for every progress message; arg1 666 asks for the dialog and any
	 * other value dismisses it.
	 */
	public Message msg;
	byte[] passwordBytes=null;
	// marker written (encrypted) at the start of every encrypted file
	public String magic="ichbindeinemuddaduhurensohn";
	/**
	 * decrypt and isEncrypted read this many bytes, so it must equal the byte length of
	 * magic.getBytes(), which holds when every character encodes to a single byte.
	 */
	public int magicLength=magic.length();
	/**
	 * Created once in initCrypto and used by every encrypt, decrypt and isEncrypted call; a field
	 * stays null if its setup throws.
	 */
	Cipher cipherEnc = null;Cipher cipherDec = null;
	public AlertDialog alert;
	public final Context context=this;
	/**
	 * Title of the progress dialog; it must be set before the show message is sent, because the
	 * handler reads it when the message arrives.
	 */
	public String  processState="";
	/**
	 * isPasteable enables the paste menu item in onPrepareOptionsMenu, and isCutted makes paste
	 * delete the sources after copying.
	 */
	public boolean isPasteable = false;
	public boolean isCutted = false;
	/**
	 * Absolute path of the adapter's file at cut or copy time; copyfile strips this path's parent
	 * from every source to get the relative part.
	 */
	public String moveRoot="";
	/**
	 * Holds each selected entry plus, for directories, every descendant, parent before children,
	 * so paste creates a folder before copying into it.
	 */
	public ArrayList<File> movebuffer = new ArrayList<File>();
	public String copyFileName="";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The starting intent must carry a "pwd" string extra; the bytes come from the platform
		// default charset.
		passwordBytes=this.getIntent().getExtras().getString("pwd").getBytes();
		byte[] key=new byte[16];
		// pad or truncate the password to a 16 byte AES key
		for(int i=0;i<16;i++){
			// With password "abc" the key is those three bytes followed by 13 zeros, and a 20-byte
			// password keeps only its first 16 bytes.
			if (i<passwordBytes.length)
				key[i]=passwordBytes[i];
			else
				key[i]=0;
		}

		// The ciphers must exist before any encrypt, decrypt or isEncrypted call, so this runs
		// before the list is loaded.
		initCrypto(key);
		fileChooserListAdapter = new FileChooserListAdapter(this);
		setListAdapter(fileChooserListAdapter); 
		fileChooserListAdapter.loadDir();

		processThread = new Thread(process);
		processThread.start();
		processThread2 = new Thread(process2);
		processThread2.start();
	}
	public void initCrypto(byte[] key){
		// Uses bytes 0 to 15 of key, so the array needs at least 16 bytes.
		SecretKeySpec skeySpec = new SecretKeySpec(key, 0, 16, "AES");
		// The counter block is taken from the key's own 16 bytes, so both ciphers start from the
		// same IV without one being stored in the file.
		byte[] ivBytes=skeySpec.getEncoded();
		IvParameterSpec iv=new IvParameterSpec(ivBytes);
		try {
			// CTR with NoPadding keeps ciphertext exactly as long as plaintext, which decrypt
			// relies on when it sizes its buffer.
			cipherEnc= Cipher.getInstance("AES/CTR/NoPadding");
			cipherEnc.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		} catch (NoSuchAlgorithmException e) {
			// Failures are only printed, so the cipher field keeps its earlier value, null on the
			// first call.
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		try {
			cipherDec = Cipher.getInstance("AES/CTR/NoPadding");
			cipherDec.init(Cipher.DECRYPT_MODE, skeySpec, iv);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// At the root path the activity finishes; anywhere else Back moves one directory up
			// and refreshes the list.
			if (!fileChooserListAdapter.file.getPath().equals(File.separator))
			{
				fileChooserListAdapter.getOneDirUp();
				fileChooserListAdapter.notifyDataSetChanged();
			}
			else
			{
				finish();
			}
			handled = true;
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}


	public void doEnCrypt(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage("Do you really want to encrypt the selected files? ")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Files already carrying the marker are skipped and directories are walked
				// recursively; the toast appears whatever the per-file outcome, since encrypt
				// prints and swallows its errors.
				for (File fi : fileChooserListAdapter.fileBuffer) {
					currfile=fi;
					if (!isEncrypted(currfile)){
						if (currfile.isDirectory())	encryptRek(currfile);
						else {encrypt();}}}
				fileChooserListAdapter.fileBuffer.clear();
				Toast.makeText(context, "Successfully encrypted the selected files", Toast.LENGTH_SHORT).show();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alert= builder.create();
		alert.show();
	}
	public void doDeCrypt(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage("Do you really want to decrypt the selected files? ")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				for (File fi : fileChooserListAdapter.fileBuffer) {
					currfile=fi;
					// Directories must be let through explicitly, because isEncrypted returns
					// false for them.
					if (currfile.isDirectory() || isEncrypted(currfile)){
						if (currfile.isDirectory())	decryptRek(currfile);
						else {decrypt();}}}
				fileChooserListAdapter.fileBuffer.clear();
				Toast.makeText(context, "Successfully decrypted the selected files", Toast.LENGTH_SHORT).show();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alert= builder.create();
		alert.show();
	}
	/**
	 * Depth-first walk; an unreadable directory returns null from listFiles and is skipped, and
	 * afterwards currfile holds the last entry visited.
	 */
	public void encryptRek(File theFile){
		currfile=theFile;
		if (currfile.isDirectory()){
			File[] children= currfile.listFiles();
			if (children!=null) for (File child : children){
				encryptRek(child);
			}
			return;
		}else{
			if (!isEncrypted(currfile))encrypt();
			return;
		}

	}
	public void decryptRek(File theFile){
		currfile=theFile;
		if (currfile.isDirectory()){
			File[] children= currfile.listFiles();
			if (children!=null) for (File child : children){
				decryptRek(child);
			}
			return;
		}else{
			if (isEncrypted(currfile))decrypt();
			return;
		}

	}
	/**
	 * Runs on the calling thread, here the UI thread of the dialog click, while the handler thread
	 * shows the progress dialog.
	 */
	public void encrypt(){
		processState="Encrypting";
		msg=Message.obtain();
		msg.arg1=666;
		handler.sendMessage(msg);

		try { 
			FileInputStream fi = new FileInputStream(currfile);
			// The whole file is held in one array sized from its length, so the int cast bounds it
			// to files under 2 GB.
			byte[] buffer = new byte[(int) currfile.length()];
			fi.read(buffer); 
			fi.close();
			// Opening the output truncates the file, so from here the content exists only in
			// buffer until it is written back.
			FileOutputStream fo=new FileOutputStream(currfile);
			CipherOutputStream out= new CipherOutputStream(fo, cipherEnc);
			// The marker goes through the same cipher ahead of the data, so a 100-byte file
			// becomes 100 plus magicLength bytes, all ciphered.
			out.write(magic.getBytes());
			out.write(buffer);
			out.flush();
			// Closing the cipher stream calls doFinal, which by the Cipher contract returns
			// cipherEnc to its initialised state, so the next file starts from the same counter.
			out.close();
			fo.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The list refresh is posted to the UI thread, since encrypt can also be reached from
		// onActivityResult.
		runOnUiThread(new Runnable() {
			public void run() {
				fileChooserListAdapter.notifyDataSetChanged();
			}
		});
		// The dismiss message is sent even when the try block failed, so the dialog does not stay
		// up.
		msg=Message.obtain();
		msg.arg1=999;
		handler.sendMessage(msg);
	}
	public void decrypt(){
		processState="Decrypting";
		msg=Message.obtain();
		msg.arg1=666;
		handler.sendMessage(msg);
		byte[] buffer;
		try { 
			FileInputStream fi = new FileInputStream(currfile);
			CipherInputStream in= new CipherInputStream(fi, cipherDec);
			buffer=new byte[magicLength];
			// The first magicLength deciphered bytes are the marker and are thrown away.
			in.read(buffer,0,magicLength);
			// CTR adds no padding, so a file of 100 plus magicLength bytes leaves exactly 100
			// content bytes to read here.
			buffer= new byte[(int) currfile.length()-magicLength];
			// the cipher stream returns data in chunks, so read until the buffer is full
			int off=0;
			while (off<buffer.length){
				int n=in.read(buffer, off, buffer.length-off);
				if (n<0) break;
				off+=n;
			}
			// The file is overwritten only after its whole remaining content has been read into
			// memory.
			FileOutputStream fos = new FileOutputStream(currfile);
			fos.write(buffer);
			fos.close();
			in.close();
			fi.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			public void run() {
				fileChooserListAdapter.notifyDataSetChanged();
			}
		});		
		msg=Message.obtain();
		msg.arg1=999;
		handler.sendMessage(msg);
	}
	/**
	 * Returns false for null, for directories and for any read error, so a failure counts as not
	 * encrypted.
	 */
	public boolean isEncrypted(File f){
		byte[] buffer;
		if (f==null) return false;
		if(f.isDirectory()) return false;
		try { 
			FileInputStream fi = new FileInputStream(f);
			CipherInputStream in= new CipherInputStream(fi, cipherDec);
			buffer=new byte[magicLength];
			in.read(buffer,0,magicLength);

			String marker="";
			// Each byte becomes a char directly, which matches magic only for single-byte
			// characters.
			for (int i=0;i<buffer.length;i++){marker=marker+(char)buffer[i];}
			if (marker.equals(magic)){fi.close();in.close();return true;}
			fi.close();
			in.close();
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		return false;
	}
	/**
	 * The handler belongs to this thread's Looper, so handleMessage runs here, not on the UI
	 * thread; messages are handled in send order, so show and dismiss stay paired.
	 */
	public Runnable process = new Runnable() {

		public void run() {
			Looper.prepare();
			handler = new Handler() {
				public void handleMessage(Message msg) {
					// pd keeps the dialog most recently shown, and the dismiss branch acts on that
					// one.
					if (msg.arg1==666)pd= ProgressDialog.show(context,processState,currfile.getName(),true,false);
					else pd.dismiss();
				}

			};
			Looper.loop();
		}

	};
	/**
	 * Same scheme for paste, titled with copyFileName; both handlers share the pd field.
	 */
	public Runnable process2 = new Runnable() {

		public void run() {
			Looper.prepare();
			handler2 = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.arg1==666)pd= ProgressDialog.show(context,processState,copyFileName,true,false);
					else pd.dismiss();
				}

			};
			Looper.loop();
		}

	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==777 && fileChooserListAdapter.recrypt){	//the viewer returned: encrypt the opened file again
			fileChooserListAdapter.recrypt=false;
			// encrypt reads currfile, so the adapter's file is copied into it first.
			currfile=fileChooserListAdapter.file;
			encrypt();
		}
	}
	public void renameDialog(){ new InputDialog(this).show("Enter New Name",1);} 
	public void createFolderDialog(){new InputDialog(this).show("Enter New Folder Name",0);} 

	public void deleteDialog(){
		file=fileChooserListAdapter.file;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage("Do you realy want to delete the selected files?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				boolean success=true;

				for (File fi : fileChooserListAdapter.fileBuffer) {
					// Once a delete fails the remaining entries are skipped, and entries deleted
					// before the failure stay deleted.
					if (success)if(delete(fi))success=true;else success=false;
				}
				if (success) {fileChooserListAdapter.loadDir();Toast.makeText(context, "Successfully deleted the selected files", Toast.LENGTH_SHORT).show();

				runOnUiThread(new Runnable() {public void run() {	fileChooserListAdapter.notifyDataSetChanged();}});
				}else Toast.makeText(context, "Failed to delete all files", Toast.LENGTH_SHORT).show();
				dialog.cancel();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alert= builder.create();
		alert.show();
	}
	public void rename(String s){
		file=fileChooserListAdapter.file;
		// Keeps the parent directory and swaps the last path element: /sdcard/a.txt with s "b.txt"
		// becomes /sdcard/b.txt.
		File f=new File(file.getAbsolutePath().substring(0,(file.getAbsolutePath().lastIndexOf(File.separatorChar))) + File.separatorChar + s);
		if(file.renameTo(f)){
			fileChooserListAdapter.loadDir();
			Toast.makeText(context, "Successfully renamed to "+s, Toast.LENGTH_SHORT).show();
			runOnUiThread(new Runnable() {
				
				public void run() {
					fileChooserListAdapter.notifyDataSetChanged();  // Update UI
				}
			});

		}
		else Toast.makeText(context, "Failed to rename "+ file.getName(), Toast.LENGTH_SHORT).show();
	}
	public void createFolder(String s){
		file=new File(fileChooserListAdapter.assemblePath());
		File f=new File(file.getAbsolutePath() + File.separatorChar + s);
		// mkdirs also creates missing parents when s contains separators, and returns false if the
		// folder already exists.
		if(f.mkdirs()){
			fileChooserListAdapter.loadDir();
			Toast.makeText(context, "Successfully created "+s, Toast.LENGTH_SHORT).show();
			runOnUiThread(new Runnable() {
				public void run() {
					fileChooserListAdapter.notifyDataSetChanged();  // Update UI
				}
			});

		}    else Toast.makeText(context, "Failed to create "+ s, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Children go first because File.delete does not remove a non-empty directory; their results
	 * are ignored, so the parent's delete result stands for the whole tree.
	 */
	public boolean delete(File file){
		if (file.isDirectory()){
			File[] children= file.listFiles();
			if(children!=null)for(File child : children){delete(child);}
			return file.delete();
		}else{
			return file.delete();
		}
	}
	/**
	 * Pre-order walk: a directory is added before its children.
	 */
	public void fillMoveBuffer(File f){
		File[] children;
			if (f.isDirectory()){
				movebuffer.add( new File(f.getPath()));
				children=f.listFiles();
				if (children!=null) for (File child : children){
					fillMoveBuffer(child);
				}
			}else{
				movebuffer.add(new File(f.getPath()));
			}

	}
	/**
	 * Entries are appended without clearing movebuffer, so several cuts or copies before a paste
	 * accumulate, while moveRoot keeps only the last value.
	 */
	public void cut(){
		moveRoot=fileChooserListAdapter.file.getAbsolutePath();
		for (File fi : fileChooserListAdapter.fileBuffer) {
			fillMoveBuffer(fi);
		}
		isCutted=true;
		isPasteable=true;
	
	}
	public void copy(){
		moveRoot=fileChooserListAdapter.file.getAbsolutePath();
		for (File fi : fileChooserListAdapter.fileBuffer) {
			fillMoveBuffer(fi);
		}
		isPasteable=true;
	
	}
	public boolean copyfile(File f,String targetRoot){
		copyFileName=f.getName();
		String target=targetRoot+ f.getPath().replace(moveRoot.subSequence(0, moveRoot.lastIndexOf(File.separator)) ,"");
		if (new File(target).equals(f)) return false;	// pasted where it is: opening the output would empty it
		if (f.isDirectory()){
			File folder=new File(target);
			// The mkdirs result is not checked, so a directory entry reports true.
			folder.mkdirs();
		}else{
			try{
			FileInputStream fi =new FileInputStream(f);
			FileOutputStream fo = new FileOutputStream(new File(target));
			
			// The whole file is read into one array, like encrypt.
			byte[] buff= new byte[(int)f.length()];
			fi.read(buff, 0, (int)f.length());
			fo.write(buff);
			fo.flush();
			fi.close();
			fo.close();
			
			}catch(Exception e){
			e.printStackTrace();
			return false;
			}
		}
		return true;
	}
	public void paste(){
	if(isCutted) processState="Moving"; else processState="Copying";
		String targetRoot=fileChooserListAdapter.assemblePath();
		boolean success=true;
		// Each entry gets its own show and dismiss pair on handler2, titled with copyFileName,
		// which copyfile sets.
		for (File source : movebuffer){
			msg=Message.obtain();
			msg.arg1=666;
			handler2.sendMessage(msg);
			if(!copyfile(source,targetRoot))success=false;
			msg=Message.obtain();
			msg.arg1=999;
			handler2.sendMessage(msg);
		}
		if(isCutted && success) for (File source:movebuffer)delete(source);	// keep the originals unless all were copied
		// Clearing the selection, the buffer and both flags returns the menu to its state before
		// cut or copy, with paste disabled.
		fileChooserListAdapter.fileBuffer.clear();
		movebuffer.clear();
		fileChooserListAdapter.loadDir();
		
		runOnUiThread(new Runnable() {
			public void run() {
				fileChooserListAdapter.notifyDataSetChanged();
			}
		});
		isCutted=false;
		isPasteable=false;
	}
	public void showInfo(){
		final Dialog dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(true);
		LinearLayout dialogLayout= new LinearLayout(this);
		dialog.setContentView(dialogLayout);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		TextView text=new TextView(this);
		text.setTextSize(30);
		text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		text.setText("-Information-");
		text.setTextColor(Color.rgb(100, 255, 100));
		dialogLayout.addView(text);

		text=new TextView(this);
		text.setTextSize(22);
		text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		String help="Caution:\n"+
		"do not encrypt any system files!\n"+
		"\nDisclaimer:\n This program is distributed WITHOUT ANY WARRANTY." +
				"Use this application on your own risk, we assume no liability for any damage.";
		text.setText(help);
		// Tapping anywhere on the layout closes the dialog, as does a touch outside it.
		dialogLayout.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {dialog.cancel();}});
		dialogLayout.addView(text);
		dialog.show();
	}
	public void showUsage(){
		final Dialog dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(true);
		LinearLayout dialogLayout= new LinearLayout(this);
		dialog.setContentView(dialogLayout);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		TextView text=new TextView(this);
		text.setTextSize(18);
		text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		text.setText("-Usage-");
		text.setTextColor(Color.rgb(100, 100, 255));
		dialogLayout.addView(text);

		text=new TextView(this);
		text.setTextSize(15);
		text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		String help="To enter a folder or open a file, just tap on its name.\n"+
		"To go one dir up press the back button on your mobile.\n"+
		"To select files just tap on their icons." +
						"Then press the Menu button on your mobile." +
						"A menu will appear." +
						"In this Menu you can chose an action that will be performed on all selected items.\n" +
						"To exit Nightjar just press the home button on your mobile." +
						"If you exit Nightjar this way it will run in background and you dont have to enter your password when you come back," +
								" but dont leave your mobile alone,everyone could decrypt your files now.\n" +
								"If you want to close Nightjar,press the back button on your mobile until you reach the start screen." +
								"Your encrypted files are save now.Nobody can view them without your password.\n Have Fun!!"
						;
		text.setText(help);
		dialogLayout.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {dialog.cancel();}});
		// Cancelling the usage dialog opens the information dialog, so the two appear in sequence.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				showInfo();
			}
		});
		dialogLayout.addView(text);
		dialog.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.importerlistmenu, menu);
		// Items are bound by position in the importerlistmenu resource; item 3's submenu must hold
		// encrypt, decrypt, cut, copy and delete in that order, or actions shift.
		menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				showUsage();
				return true;
			}
		});
		menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				createFolderDialog();
				return true;
			}
		});
		menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				paste();
				return true;
			}
		});
		menu.getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Item 3 only opens its submenu, so the click counts as handled.
				return true;
			}
		});
		menu.getItem(3).getSubMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				doEnCrypt();
				return true;
			}
		});
		menu.getItem(3).getSubMenu().getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				doDeCrypt();
				return true;
			}
		});
		menu.getItem(3).getSubMenu().getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				cut();
				return true;
			}
		});
		menu.getItem(3).getSubMenu().getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				copy();
				return true;
			}
		});
		menu.getItem(3).getSubMenu().getItem(4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				deleteDialog();
				return true;
			}
		});
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Paste is enabled only after a cut or copy, and the action submenu only while something
		// is selected.
		if (isPasteable)menu.getItem(2).setEnabled(true);
		else menu.getItem(2).setEnabled(false);
		
		if (fileChooserListAdapter.fileBuffer.isEmpty()) menu.getItem(3).setEnabled(false);
		else menu.getItem(3).setEnabled(true);
		
		return super.onPrepareOptionsMenu(menu);
	}
}
