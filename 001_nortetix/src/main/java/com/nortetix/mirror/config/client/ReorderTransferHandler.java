package com.nortetix.mirror.config.client;

import com.nortetix.swing.ListModelWrapper;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/** Handles drag and drop reordering of a JList. */
final class ReorderTransferHandler
	extends TransferHandler
{
	public void exportAsDrag(final JComponent comp, final InputEvent e, final int action)
	{
		super.exportAsDrag(comp, e, action);
	}

	public boolean importData(final TransferHandler.TransferSupport support)
	{
		final JList.DropLocation dropLocation = (JList.DropLocation) support.getDropLocation();
		final JList list = (JList) support.getComponent();
		final int dropIndex = dropLocation.getIndex();
		// The drag source is the current selection. The string built by createTransferable is
		// never read back.
		final int dragFromIndex = list.getSelectedIndex();

		// dropping an item onto itself changes nothing
		if (dropIndex == dragFromIndex) return false;
		// a drop below the last row or outside the list has no item to swap with
		if (dropIndex < 0 || dropIndex >= list.getModel().getSize()) return false;
		// This cast holds because canImport accepts only lists backed by a ListModelWrapper.
		final ListModelWrapper listModel = (ListModelWrapper) list.getModel();

		// swap the dragged item with the one at the drop location
		final Object tmp = listModel.get(dropIndex);
		listModel.set(dropIndex, listModel.get(dragFromIndex));
		listModel.set(dragFromIndex, tmp);

		return true;
	}

	public boolean canImport(final TransferHandler.TransferSupport support)
	{
		return support.getComponent() instanceof JList
			&& (((JList) support.getComponent()).getModel() instanceof ListModelWrapper);
	}

	public int getSourceActions(final JComponent c)
	{
		// Only MOVE is offered, because a drop reorders the list and never copies an item.
		return TransferHandler.MOVE;
	}

	protected Transferable createTransferable(final JComponent c)
	{
		final Object selectedItem = ((JList) c).getSelectedValue();
		// With nothing selected no transferable is created, so no drag starts.
		if (selectedItem == null) return null;

		return new StringSelection(selectedItem.toString());
	}
}
