package com.weltador.pgnj.util;

import com.weltador.pgnj.view.QueryEditor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 
 * {@link DropTargetListener} that controls the behavior of drag-and-drop 
 * actions for files onto the query editor.
 * 
 **/
public class DropListener implements DropTargetListener {

	private QueryEditor queryEditor;
	
	/**
	 * Constructor for a new drop target event listener.
	 * 
	 * @param queryEditor the reference to the query editor that this listener is part of
	 **/
	public DropListener(QueryEditor queryEditor) {
		
		this.queryEditor = queryEditor;
		
	}
	
	/**
	 * The cursor changes before the flavor check, so drop feedback appears even for drags that are
	 * then rejected because they carry no file list.
	 */
	public void dragEnter(DropTargetDragEvent e) {
		
		queryEditor.setDropCursor();
		
		if (! e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.rejectDrag();
		}
		
	}
	
	public void dragOver(DropTargetDragEvent e) {
		
		queryEditor.setDropCursor();
		
	}
	
	public void dropActionChanged(DropTargetDragEvent e) {
		
	}
	
	public void drop(DropTargetDropEvent e) {
		
		// The default cursor is restored before the outcome is known, so the cursor never stays in
		// the drop state.
		queryEditor.setDefaultCursor();
		
		if (! e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			
			e.rejectDrop();
			
		} else {
			
			// The drop has to be accepted before the transfer data is read. dropComplete(true) is
			// called only after the editor has taken the files.
			e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			
			try {
				
				List fileList = (List) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				// If an element of the list is not a File, toArray throws ArrayStoreException.
				queryEditor.addFiles((File[]) fileList.toArray(new File[0]));
				
				e.getDropTargetContext().dropComplete(true);
				
			} catch(IOException ioe) {
				
				// Read failures are only printed, and the accepted drop then ends as failed.
				ioe.printStackTrace();
				e.getDropTargetContext().dropComplete(false);
				
			} catch(UnsupportedFlavorException ufe) {
				
				ufe.printStackTrace();
				e.getDropTargetContext().dropComplete(false);
				
			}
			
		}
		
	}
	
	public void dragExit(DropTargetEvent e) {
		
		queryEditor.setDefaultCursor();
		
	}
	
}
