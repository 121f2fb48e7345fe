import javax.microedition.rms.RecordStore;

/**
 * A named record store of strings. Records are never deleted, so index 0 is the first record
 * added and record id index + 1. A store that can't be opened reads as empty.
 */
public class DataStore {
    public DataStore(String name)
    {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception ex) {
        }
    }
    
    public int size()
    {
        try {
            return store.getNumRecords();
        } catch (Exception ex) {
            return 0;
        }
    }
    
    public String getRecord(int index)
    {
        try {
            return new String(store.getRecord(index + 1), "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }
    
    public void addRecord(String data)
    {
        try {
            byte[] bytes = data.getBytes("UTF-8");
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception ex) {
        }
    }
    
    public void setRecord(String data, int index)
    {
        try {
            byte[] bytes = data.getBytes("UTF-8");
            store.setRecord(index + 1, bytes, 0, bytes.length);
        } catch (Exception ex) {
        }
    }
    
    public void close()
    {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
    
    private RecordStore store;
}
