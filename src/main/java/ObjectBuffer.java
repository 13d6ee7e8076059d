/**
 * Keeps objects in an array where null marks an empty slot, growing by 10 plus any shortfall.
 * insertAt and removeAt shift later slots, and copyRange snapshots a range into a clipboard that
 * pasteAt re-inserts in order. The clipboard persists until the next copyRange or clear.
 */
public class ObjectBuffer {
    
    private Object[] items;
    private Object[] clipboard;
    private int growSize;

    public ObjectBuffer(int defaultSize)
    {
        items = new Object[defaultSize];
        growSize = 10;
    }
    
    public void clear()
    {
        int i = items.length;
        while ((i--) > 0)
            items[i] = null;
        clipboard = null;
        
    }
    
    public int capacity()
    {
        return items.length;
    }

    public Object getItem(int idx)
    {
        if (idx < items.length)
            return items[idx];
        else
            return null;
    }

    public void setItem(Object item, int idx)
    {
        // Length 5, index 7: grow(2) gives 17 slots.
        if (idx >= items.length)
            grow(idx - items.length);
        items[idx] = item;
    }

    public void removeAt(int idx)
    {
        if (idx < items.length)
        {
            System.arraycopy(items, idx + 1, items, idx, items.length - (idx + 1));
            items[items.length - 1] = null;
        }
    }
    
    public void insertAt(Object item,int idx)
    {
        if (idx >= items.length)
            grow(idx - items.length);
        else
        {
            // The shift drops the last slot, so an occupied last slot forces growth first.
            if (items[items.length - 1] != null)
                grow(0);
        }
        System.arraycopy(items, idx, items, idx + 1, items.length - (idx + 1));
        items[idx] = item;
    }

    /**
     * end is exclusive and both ends are clamped to capacity; reversed bounds are swapped, and an
     * empty range leaves no clipboard.
     */
    public void copyRange(int start, int end)
    {
        clipboard = null;
        if (start > items.length)
            start = items.length;
        if (end > items.length)
            end = items.length;
        if (start == end)
            return;
        if (start > end)
        {
            int tmp = end;
            end = start;
            start = tmp;
        }
        int size = end - start;
        System.gc();
        clipboard = new Object[size];
        System.arraycopy(items, start, clipboard, 0, size);
    }

    public void pasteAt(int idx)
    {
        if (clipboard == null)
            return ;
        // Inserting at idx + i keeps the clipboard order; items at or after idx move down by its
        // length.
        for (int i = 0; i < clipboard.length; i++)
            insertAt(clipboard[i], idx + i);
    }
    
    public boolean hasClipboard()
    {
        return (clipboard != null);
    }
    
    public int clipboardSize()
    {
        if (clipboard != null)
            return clipboard.length;
        return 0;
    }

    /**
     * Cuts after the last non-null slot and keeps inner nulls; an all-null buffer keeps one slot.
     */
    public synchronized void trimToSize()
    {
        int i = 0;
        for (int idx = items.length; (idx--) > 0;)
        {
            if (items[idx] != null)
            {
                i = idx;
                break;
            }
        }
        Object[] newItems = new Object[i + 1];
        System.arraycopy(items, 0, newItems, 0, i+1);
        items = newItems;
    }
    
    private void grow(int amount)
    {
        Object[] newItems = new Object[items.length + growSize + amount];
        System.arraycopy(items, 0, newItems, 0, items.length);
        items = newItems;
    }
}
