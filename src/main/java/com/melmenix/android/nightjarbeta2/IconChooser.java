/*
 * Builds the icon at the start of each list row: a RelativeLayout stacking a type icon, a lock
 * overlay for encrypted files and a check overlay for entries in the adapter's fileBuffer. Folders
 * get a fixed icon, and files get the icon of an installed app that can view their MIME type, or a
 * default one. Clicking the icon toggles the file in fileBuffer by rebuilding its path from the
 * row label and the adapter's path, then asks the adapter to redraw so the overlay follows. It
 * reads and writes the adapter's public state directly, so it depends on FileChooser exposing the
 * adapter in fileChooserListAdapter.
 */
package com.melmenix.android.nightjarbeta2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * This class search and set appropriate icons to files depending on their filetype.
 * 
 *
 */
public class IconChooser {

	public Context context;

	public FileChooserListAdapter fileChooserListAdapter;

	public Integer defaultFileIcon;
	public Integer defaultFolderIcon;
	public Integer defaultLockIcon;
	public Integer defaultSelectedIcon;

	/**
	 * One ACTION_VIEW intent is reused for every lookup; get overwrites its data and type each
	 * time.
	 */
	public Intent intent;
	public String mime;
	public MimeTypeMap mimeTypeMap;
	
	/**
	 * Constructor
	 * @param c Contextvariable.
	 */
	public IconChooser(Context c){
		context=c;

		fileChooserListAdapter=((FileChooser) context).fileChooserListAdapter;
		
		// Platform drawables, so no app resources are needed.
		defaultFileIcon=android.R.drawable.ic_menu_agenda;
		defaultFolderIcon=android.R.drawable.ic_menu_upload;
		defaultLockIcon=android.R.drawable.ic_lock_lock;
		defaultSelectedIcon=android.R.drawable.checkbox_on_background;
		
		intent=new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
	}
	
	/**
	 * build the icon for a file in a relativ layout depending on its type.
	 * @param file A file whose filetype is interessting.
	 * @return A relativelayout with the icon.
	 */
	public  RelativeLayout get(final File file){
		//get a new rl
		RelativeLayout rellayout=new RelativeLayout(context);
		// Read again on every call so the icon works with the adapter the activity holds now, not
		// the one seen at construction.
		fileChooserListAdapter=((FileChooser) context).fileChooserListAdapter;
		
		final ImageView imageview=new ImageView(context);
		final ImageView imageviewBG=new ImageView(context);
		final ImageView imageviewSL=new ImageView(context);
		// Added in this order, so the lock and check overlays are drawn above the type icon.
		rellayout.addView(imageview);
		rellayout.addView(imageviewBG);
		rellayout.addView(imageviewSL);
		
		if(((FileChooser) context).isEncrypted(file)){	//check if file is encrypted
			imageviewBG.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC);
			imageviewBG.setBackgroundResource(defaultLockIcon);
			imageviewBG.buildDrawingCache();
		}
		
		// File.equals compares pathnames, so a mark matches only an entry whose path string is the
		// same.
		if(fileChooserListAdapter.fileBuffer.contains(file)){
			imageviewSL.setBackgroundResource(defaultSelectedIcon);
			imageviewSL.buildDrawingCache();
		}

		
		//toggle the selection of the file on click
		View.OnClickListener click =new View.OnClickListener(){
			@Override
			public void onClick(View clickedview) {

				if(fileChooserListAdapter.fileBuffer.contains(file)){
					
					// The icon's parent is the row layout built in getView, where the name label
					// carries id 666.
					LinearLayout ll=(LinearLayout) clickedview.getParent();
					TextView tv=(TextView) ll.findViewById(666);
					// Same push, build and pop as the adapter's tap handler: file gets the clicked
					// entry and path returns to the shown directory.
					fileChooserListAdapter.path.add(tv.getText().toString());				//update the path with the selected option
					fileChooserListAdapter.file=new File(fileChooserListAdapter.assemblePath());		//update the path string
					
					fileChooserListAdapter.fileBuffer.remove(fileChooserListAdapter.file);
					fileChooserListAdapter.path.remove(fileChooserListAdapter.path.size()-1);
					
					((Activity) context).runOnUiThread(new Runnable(){
						@Override
						public void run(){
							fileChooserListAdapter.notifyDataSetChanged();
						}
					});
				}else{
					LinearLayout ll=(LinearLayout) clickedview.getParent();
					TextView tv=(TextView) ll.findViewById(666);
					fileChooserListAdapter.path.add(tv.getText().toString());				//update the path with the selected option
					fileChooserListAdapter.file=new File(fileChooserListAdapter.assemblePath());		//update the path string
					
					// The entry stays marked until the directory changes, because loadDir clears
					// fileBuffer.
					fileChooserListAdapter.fileBuffer.add(fileChooserListAdapter.file);
					fileChooserListAdapter.path.remove(fileChooserListAdapter.path.size()-1);
					
					((Activity) context).runOnUiThread(new Runnable(){
						@Override
						public void run(){
							fileChooserListAdapter.notifyDataSetChanged();
						}
					});
				}
			}};
			rellayout.setOnClickListener(click);
		
		if(file.isDirectory()){
			imageview.setBackgroundResource(defaultFolderIcon);
		}else{
			int dotposition=file.getName().lastIndexOf(".");
			String suff=file.getName().substring(dotposition+1,file.getName().length());
			
			mimeTypeMap=MimeTypeMap.getSingleton();
			mime=mimeTypeMap.getMimeTypeFromExtension(suff);
			if(mime==null){
				rellayout.setBackgroundResource(defaultFileIcon);	//if there is not supported filetype, show a default icon
			}else{
				
				// The URI names no real file; only the MIME type decides which activities match.
				intent.setDataAndType(Uri.fromFile(new File("")),mime);
				// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the
				// same ones startActivity could pick from.
				List<ResolveInfo>res=context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
				if(res.isEmpty()){
					rellayout.setBackgroundResource(defaultFileIcon);							//if there is no app to handle the filetype, show the default icon.
				}else{
				
					//use the icon of an app that can handle the filetype, the last one found wins.
					for(ResolveInfo resolveinf : res){
						rellayout.setBackgroundDrawable(resolveinf.activityInfo.loadIcon(context.getPackageManager()));
					}	
				}
			}
		}
		return rellayout;
	}
}
