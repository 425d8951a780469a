/*
 * Supplies the rows of a file browser list. The current directory is kept as a list of name
 * segments in path, turned into a File by assemblePath, and listed into files with readable
 * directories before readable files. Each row is built in getView from an icon made by IconChooser
 * and a name label. A tap pushes the name onto path and either descends into the directory or pops
 * the name again and opens the file, while a long press offers a rename menu. The context must be
 * a FileChooser and a ListActivity, because the adapter casts it to both to set the title, rename,
 * decrypt and launch viewers. fileBuffer holds the files marked through IconChooser and is emptied
 * on every directory change.
 */
package com.melmenix.android.nightjarbeta2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * generic ListAdapter class to handle navigation through directorys, call of
 * functions to drawing the file.filename with matching icons etc.
 * 
 *
 */
public class FileChooserListAdapter extends BaseAdapter{

	/**
	 * Each entry is one directory name below the root; an empty list means the root itself.
	 */
	public ArrayList<String> path=new ArrayList<String>();	//array of the actual path
	public Context context;	//contextvariable
	public File files[];//array of the files to display
	/**
	 * Besides the current directory, this also holds the last tapped or long-pressed entry, which
	 * openFile and the rename menu work on.
	 */
	public File file;			//actual directory
	public boolean recrypt=false;
	public Vibrator vibrator;
	/**
	 * Files selected through the icon click in IconChooser; List.contains matches them with
	 * File.equals, which compares pathnames.
	 */
	public ArrayList<File> fileBuffer=new ArrayList<File>();
	public IconChooser iconChooser;

	/**
	 * simple Constructor, fill array path with filename and the list of actual files
	 * @param context Instance of the display activity to access it's functions.
	 */
	public FileChooserListAdapter(Context context){
		path.clear();
		// path is empty here, so the browser starts at the root directory.
		file=new File(assemblePath());
		files=file.listFiles();
		this.context=context;
		vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE); //get vibrator instance
		iconChooser=new IconChooser(context);

	}
	
	/**
	 * build the path string.
	 * @return return a single string representing the actual filepath.
	 */
	public String assemblePath(){
		// Joins the segments behind a leading separator, e.g. path ["sdcard","docs"] gives
		// "/sdcard/docs" and an empty path gives "/".
		String s=Character.toString(File.separatorChar);						//add first filedivisor
		if(path.size()>0){
			for(int i=0;i<path.size()-1;i++){
				s+=path.get(i)+Character.toString(File.separatorChar);	//add filename and divisor for each entry in path
			}
			s+=path.get(path.size()-1);									//add last filename
			return s;

		}else{
			return s;
		}
	}

	/**
	 * keep only readable entries, directories first, then files.
	 */
	public File[] sortFiles(File[] in){
		// res is sized for the case where every entry is kept, and only the first count slots are
		// copied out at the end; e.g. [a.txt, b/, unreadable c/] gives [b, a.txt].
		File res[]=new File[in.length];
		int count=0;
		for(int i=0;i<in.length;i++){
			if(in[i].canRead()&&in[i].isDirectory()){
				res[count]=in[i];
				count++;
			}
		}
		for(int i=0;i<in.length;i++){
			if(in[i].isFile()&&in[i].canRead()){
				res[count]=in[i];
				count++;
			}
		}
		File ret[]=new File[count];
		System.arraycopy(res, 0, ret, 0, count);
		return ret;
	}

	/**
	 * set array files[] to the actual directory and sets the caption.
	 */
	public void loadDir(){
		file=new File(assemblePath());
		// sortFiles reads in.length, so this needs a directory that listFiles can list; the tap
		// handler checks that before calling.
		files=sortFiles(file.listFiles());
		((FileChooser) context).setTitle(file.getPath());
		// Marks from the previous directory are dropped, so a selection never spans two
		// directories.
		fileBuffer.clear();
	}

	/**
	 * removes the last entry in string path[] and call a reload of the plain
	 * file/directory array.
	 */
	public void getOneDirUp(){
		// At the root there is nothing to pop, so going up ends the activity with a cancelled
		// result instead.
		if(path.size()>0){
			path.remove(path.size()-1);
			loadDir();
		}else{
			((Activity)context).setResult(Activity.RESULT_CANCELED);
			((Activity)context).finish();
		}
	}

	@Override
	public int getCount() {	//override getCount to return specific length.
		return files.length;
	}

	/**
	 * get the filename from a specific entry.
	 * @param position int of the entry in an adaptor.
	 * @return filename as a string.
	 */
	public Object getItemName(int position) {	//return the filename as string.
		return files[position].getName();
	}

	@Override
	public Object getItem(int position) {		//return the specific file object.
		return files[position];
	}

	@Override
	public long getItemId(int position) {		//the id is not needed.
		// Always 0; rows are looked up by position, not by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		LinearLayout layout=new LinearLayout(context);		// layout to embed filename and icon.
		layout.setOrientation(LinearLayout.HORIZONTAL);	//icon and filename side by side.

		layout.addView(iconChooser.get((File) getItem(position)));	//add icon to layout.

		TextView textView=new TextView(context);		//textview to embed file.filename.
		// IconChooser's click handler also looks up id 666 to read the name of its row, so both
		// values must stay equal.
		final int tmpId=666;
		textView.setId(tmpId);
		layout.addView(textView);						//add filename to layout.
		textView.setTextSize(33);
		textView.setText((String) getItemName(position));//set filename as text to the textview

		//action to perform if a short tap/click is made.
		View.OnClickListener sclick =new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				vibrator.vibrate(10);	//vibrate 10ms
				LinearLayout ll=(LinearLayout)v;
				TextView tv=(TextView) ll.findViewById(tmpId);
				// Pushing the name makes assemblePath yield the tapped entry's full path, e.g.
				// "/sdcard" plus "docs" gives "/sdcard/docs".
				path.add(tv.getText().toString());	//update the path with the selected option
				file=new File(assemblePath());		//update the path string
				if(file.isDirectory()){				//if the selected option is a directory
					// A directory that cannot be listed is backed out of and the current one
					// reloaded, so the view stays where it was.
					if(file.listFiles()!=null){		//if the directory can be listed
						loadDir();
						notifyDataSetChanged();
					}else{
						path.remove(path.size()-1);	//remove the entry
						loadDir();
						notifyDataSetChanged();
					}
				}else{						//if the selected option is not a directory but a file.
					// path is popped so it still names the shown directory, while the file field
					// keeps the tapped file for openFile.
					path.remove(path.size()-1);
					openFile();
				}
			}
		};
		//set the appropriate action.
		layout.setOnClickListener(sclick);

		//action on long press
		View.OnLongClickListener lclick =new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				final CharSequence[] items={"Rename"};//list of the options for the contextMenu
				
				vibrator.vibrate(10);	//vibrate 10ms
				LinearLayout ll=(LinearLayout)v;
				TextView tv=(TextView) ll.findViewById(tmpId);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(tv.getText().toString());	//set the context title.
				
				// Push, build, pop: file ends up on the pressed entry while path goes back to the
				// directory being shown, ready for the rename menu.
				path.add(tv.getText().toString());	//update the path with the selected option

				file=new File(assemblePath());		//update the path string to access the selected file
				path.remove(path.size()-1);

				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Item 0 is the only option, "Rename"; any other index only closes the
						// dialog.
						switch(item){											//switch for diffrent menuoptions.
						case 0:													//rename actions
							((FileChooser) context).renameDialog();
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();		//create an alertdialog with the selected options
				alert.show();								//show the AlertDialog on the screen
				
				return true;
			}

		};
		layout.setOnLongClickListener(lclick);		//on long click, open menu with values from array item[].

		return layout;  
	}


	/**
	 * function to "open" or start a certain file depending on it's type/extension.
	 */
	public void openFile(){
		// An encrypted file is handed to the activity to decrypt first, and recrypt records that;
		// the viewer is still launched on the same File afterwards.
		if(((FileChooser) context).isEncrypted(file)){	//check if file is encrypted
			recrypt=true;
			((FileChooser) context).currfile=file;
			((FileChooser) context).decrypt();
		}
		//IntentChooser
		int dotposition=file.getName().lastIndexOf(".");
		// Everything after the last dot is the extension, e.g. "notes.txt" gives "txt"; with no
		// dot lastIndexOf is -1 and the whole name is used.
		String suff=file.getName().substring(dotposition+1,file.getName().length());

		//get matching mimetype to find available apps
		MimeTypeMap mime=MimeTypeMap.getSingleton();
		// Gives null for an unknown extension, and the intent is then sent with no type.
		String type=mime.getMimeTypeFromExtension(suff);

		//establish the file and choose first available application
		Intent intent=new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),type);

		// The viewer's result comes back to the activity's onActivityResult with request code 777;
		// if no app handles the intent, only a toast is shown.
		try {
			((ListActivity) context).startActivityForResult(intent, 777);
		}catch(ActivityNotFoundException e){
			//toast for not avalable application
			Toast.makeText(context, "No application found to handle this filetype",Toast.LENGTH_SHORT).show();
		}
	}
}
