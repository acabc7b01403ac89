package draratec.com.framework.business.download;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;

import draratec.com.framework.business.BaseBusiness;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.generic.ItemsListModel;

/**
 * The download rows kept in the database.
 */
public class DownloadsBusiness extends BaseBusiness {

    public DownloadsBusiness() {
        super(null, null);
    }

    /** every row the model selects (all rows, oldest first, for null), in a list the caller may change **/
    public List<Download> getDownloadList(ItemsListModel itemsListModel) {
        return getItemsList(itemsListModel);
    }

    public List<Download> getItemsList(ItemsListModel itemsListModel) {
        return query(Download.class, itemsListModel).queryList();
    }

    /** inserts the row, or replaces the row with the same download id **/
    public Download addUpdateItem(Download item) {
        FlowManager.getModelAdapter(Download.class).save(item);
        return item;
    }

    public Download updateItem(Download item) {
        FlowManager.getModelAdapter(Download.class).update(item);
        return item;
    }

    public void deleteItem(Download item) {
        FlowManager.getModelAdapter(Download.class).delete(item);
    }

    public void clearDownloads() {
        SQLite.from(Download.class).delete();
    }
}
