/*
 * Keeps the folder where snapshots and recordings are saved. The folder starts as the given
 * localPath, or a default derived from productID when that is empty. A directory chooser lets the
 * user pick another folder, and the choice is then passed to both Snapshot and Recording.
 * Cancelling the chooser leaves the current path and both objects unchanged.
 */
package record;

import java.io.File;

import javax.swing.JApplet;
import javax.swing.JFileChooser;

public class SetPath extends RecordBaseObject {

	private JApplet applet;

	public SetPath(String localPath, JApplet applet, String productID) {
		this.applet = applet;
		if (localPath != null && localPath.length() != 0) {
			this.clientPath = localPath;
		} else {
			this.clientPath = getDefalutSavePath(productID);
		}
		System.out.println("storing path: " + this.clientPath);
	}

	// the page's readCookie needs the applet, not this object
	public String callJavaScriptAPI(String sFunctionName, String[] sFunctionArgs, Object applet) {
		return super.callJavaScriptAPI(sFunctionName, sFunctionArgs, this.applet);
	}

	/*
	 * Function -	 createAndSetPath
	 * 	
	 * args			- snapshot, recording
	 * 
	 * return  		- None
	 *
	 */	
	public void createAndSetPath(Snapshot snapshot, Recording recording) {
		// The chooser opens at the current folder, and only folders can be picked.
		JFileChooser chooser = new JFileChooser(this.clientPath);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(this.applet) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File folder = chooser.getSelectedFile();
		this.clientPath = folder.getAbsolutePath();
		checkPath(this.clientPath);
		// Snapshot and Recording each get the path, so both save to the newly chosen folder.
		snapshot.setRecordPath(this.clientPath);
		recording.setRecordPath(this.clientPath);
	}
}
