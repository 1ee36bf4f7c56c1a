/*
 * Presents a filtered view of another TableModel: only rows passing the subclass's doesRowMatch
 * test are shown, and each view index is mapped to a delegate row through rowMap. filter either
 * rebuilds the map over every delegate row or, when narrowing, re-tests only the rows already
 * visible. A listener on the delegate keeps the map aligned as rows are inserted or deleted, then
 * re-sends each delegate event to this model's listeners in view indices. Events from filtering
 * are queued on the AWT event thread, while translated delegate events go out on the thread the
 * delegate fires on.
 */
package com.nortetix.swing;

import com.nortetix.shared.StringUtils;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextFilterableTableModel implements TableModel, TextFilterable
  {

    private final TableModel delegate;
    /**
     * Null means no filter is active and view rows equal delegate rows. Otherwise the first
     * visibleCount entries are delegate row indices in ascending order, and entries past
     * visibleCount are leftovers that are ignored.
     */
    @Nullable
    private ArrayList<Integer> rowMap = null;
    /**
     * Count of leading rowMap entries in use; the list can be longer because passes compact it in
     * place without shrinking it.
     */
    private int visibleCount = 0;
    private final List<TableModelListener> listeners = new ArrayList<>();
    private boolean narrowing;
    private String filterText;

    public TextFilterableTableModel(TableModel delegate)
      {
        this.delegate = delegate;
        // Updates rowMap before forwarding, so listeners that read this model in response already
        // see the new indices.
        delegate.addTableModelListener(e ->
          {
            // A deleted row's visible index, found before rowMap is compacted.
            int deletedVisible = -1;
            if(e.getType() == TableModelEvent.INSERT)
              {
                narrowing = false;
                if(rowMap != null)
                  {
                    // Inserted rows are shown without testing the filter. Entries at or above the
                    // first inserted row move up by count and the new rows go in at that point,
                    // keeping the order; e.g. visible [0,3,5] with rows 2..3 inserted gives pos 1,
                    // shifted [0,5,7], then [0,2,3,5,7].
                    int count = e.getLastRow() - e.getFirstRow() + 1;
                    int pos = 0;
                    while(pos < visibleCount && rowMap.get(pos) < e.getFirstRow())
                      pos++;
                    for(int i = pos; i < visibleCount; i++)
                      rowMap.set(i, rowMap.get(i) + count);
                    for(int n = e.getFirstRow(); n <= e.getLastRow();  n++)
                      rowMap.add(pos++, n);
                    visibleCount += count;
                  }
              }
            else if(e.getType() == TableModelEvent.DELETE)
              {
                if(rowMap != null)
                  {
                    // Entries inside the deleted range drop out and later ones move down by count;
                    // e.g. visible [0,2,3,5,7] with rows 2..4 deleted gives deletedVisible 1 and
                    // leaves [0,2,4] with visibleCount 3.
                    int count = e.getLastRow() - e.getFirstRow() + 1;
                    deletedVisible = rowMap.subList(0, visibleCount).indexOf(e.getFirstRow());
                    int kept = 0;
                    for(int i = 0; i < visibleCount; i++)
                      {
                        int row = rowMap.get(i);
                        if(row > e.getLastRow())
                          rowMap.set(kept++, row - count);
                        else if(row < e.getFirstRow())
                          rowMap.set(kept++, row);
                      }
                    visibleCount = kept;
                  }
              }
            else if(e.getType() == TableModelEvent.UPDATE)
              {

              }

            TableModelEvent convertedEvent;
            int mappedRow = e.getFirstRow();
            // Only single-row events are translated: the row becomes its view index, a row that is
            // not visible turns into a whole-table change, and an unchanged index (always so with
            // no filter) passes the delegate's event on as is. Multi-row events become whole-table
            // changes. E.g. an update to delegate row 5 with visible [0,2,5] goes out for row 2.
            if(e.getFirstRow() == e.getLastRow())
              if(rowMap != null && (mappedRow = e.getType() == TableModelEvent.DELETE ? deletedVisible
                  : rowMap.subList(0, visibleCount).indexOf(e.getFirstRow())) < 0)
                convertedEvent = new TableModelEvent(this);
              else if(mappedRow != e.getFirstRow())
                convertedEvent = new TableModelEvent((TableModel) e.getSource(), mappedRow, mappedRow, e.getColumn(), e.getType());
              else
                convertedEvent = e;
            else
              convertedEvent = new TableModelEvent(this);
            listeners.forEach(listener -> listener.tableChanged(convertedEvent));
          });
      }

    /**
     * With narrowing true only currently visible rows are re-tested, so rows hidden earlier stay
     * hidden even if they now match.
     */
    @Override
    public void filter(@NotNull final String filterText, final boolean narrowing)
      {
        this.filterText = filterText;
        this.narrowing = narrowing;
        checkFilter();
      }

    private void checkFilter()
      {
        int allRowCount = delegate.getRowCount();

        // The narrowing pass needs a non-empty text and an existing map; otherwise the full pass
        // rebuilds rowMap, or drops it when the text is empty.
        if(narrowing && !StringUtils.isEmpty(filterText) && rowMap != null)
          {
            int visibleIndex = 0;
            for(int n = 0; n < visibleCount; n++)
              {
                // Thread.interrupted also clears the flag. The pass is abandoned and the untested
                // rows stay visible behind the kept rows.
                if(Thread.interrupted())
                  {
                    for(int k = n; k < visibleCount; k++)
                      rowMap.set(visibleIndex++, rowMap.get(k));
                    visibleCount = visibleIndex;
                    return;
                  }
                int delegateRow = rowMap.get(n);
                if(doesRowMatch(delegateRow, filterText))
                  rowMap.set(visibleIndex++, delegateRow);
                else
                  {
                    // Each rejected row is announced at visibleIndex, its position once earlier
                    // rejections are gone, so the queued deletes apply in order; e.g. visible rows
                    // 0,1,2 with only 1 rejected queue one delete at index 1.
                    var singleRemoveEvent = new TableModelEvent(this, visibleIndex, visibleIndex, -1, TableModelEvent.DELETE);
                    EventQueue.invokeLater(() -> listeners.forEach(listener -> listener.tableChanged(singleRemoveEvent)));
                  }
              }
            visibleCount = visibleIndex;
          }
        else
          {
            TableModelEvent fireAllEvent = new TableModelEvent(this);

            if (StringUtils.isEmpty(filterText))
              rowMap = null;
            else
              {
                rowMap = new ArrayList<>(allRowCount);
                for (int n = 0; n < allRowCount; n++)
                  rowMap.add(0);
                visibleCount = 0;


                if (!rowMap.isEmpty())
                  for (int n = 0; n < rowMap.size(); n++)
                    {
                      // An interrupt here returns without queuing any event, leaving only the rows
                      // tested so far visible.
                      if (Thread.interrupted())
                        return;

                      //Invalidate the row for now
                      rowMap.set(n, -1);

                      //If we either have an empty filter, or if the filter matches the row, add it back in.
                      if (filterText == null || filterText.isEmpty() || doesRowMatch(n, filterText))
                        {
                          // visibleCount never exceeds n, so only slots already tested are
                          // overwritten, and every slot past the final count keeps the -1 marker.
                          rowMap.set(visibleCount, n);
                          visibleCount++;
                        }
                    }
              }
            EventQueue.invokeLater(() -> listeners.forEach(listener -> listener.tableChanged(fireAllEvent)));
          }
      }

    protected abstract boolean doesRowMatch(final int row, final String text);

    @Override
    public int getRowCount()
      {
        if (rowMap == null)
          return delegate.getRowCount();

        return visibleCount;
      }

    @Override
    public int getColumnCount()
      {
        return delegate.getColumnCount();
      }

    @Override
    @Nls
    public String getColumnName(final int columnIndex)
      {
        return delegate.getColumnName(columnIndex);
      }

    @Override
    public Class<?> getColumnClass(final int columnIndex)
      {
        return delegate.getColumnClass(columnIndex);
      }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex)
      {
        int delegateRowIndex = rowIndex;
        if (rowMap != null)
          delegateRowIndex = rowMap.get(rowIndex);

        return delegate.isCellEditable(delegateRowIndex, columnIndex);
      }

    public Object getValueAt(final int rowIndex, final int columnIndex)
      {
        int delegateRowIndex = rowIndex;
        if (rowMap != null)
          delegateRowIndex = rowMap.get(rowIndex);

        return delegate.getValueAt(delegateRowIndex, columnIndex);
      }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex)
      {
        int delegateRowIndex = rowIndex;
        if (rowMap != null)
          delegateRowIndex = rowMap.get(rowIndex);

        // A -1 entry, the marker a full pass leaves in slots it did not refill, is not written
        // through.
        if (delegateRowIndex != -1)
          delegate.setValueAt(aValue, delegateRowIndex, columnIndex);
      }

    @Override
    public void addTableModelListener(final TableModelListener l)
      {
        listeners.add(l);
      }

    @Override
    public void removeTableModelListener(final TableModelListener l)
      {
        listeners.remove(l);
      }
}
