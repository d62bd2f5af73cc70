/*
 * Declares the view contract for an event list: filter and column settings as int bitmasks, a time
 * filter as a Date array, and applyView to put them into effect. Every flag group uses distinct
 * powers of two, so flags from one group can be combined with OR and tested with AND. For example,
 * SEVERITY_WARNNING | SEVERITY_CRITICAL is 2 | 4 = 6, and 6 & SEVERITY_INFORMATION is 0.
 */
package centrally;

import java.util.ArrayList;
import java.util.Date;

public interface EventFilter {

    /**
     * Interface fields are implicitly static, so this list and the descending one are shared by
     * every implementation; final fixes only the reference, not the contents.
     */
    public final ArrayList sortingFilter = new ArrayList();

    public final ArrayList sortingDescendFilter = new ArrayList();

    public final int SEVERITY_INFORMATION = 1;
    public final int SEVERITY_WARNNING = 1 << 1;
    public final int SEVERITY_CRITICAL = 1 << 2;

    public final int EVENT_TYPE_CONTROLLER = 1;
    public final int EVENT_TYPE_DRIVE = 1 << 1;
    public final int EVENT_TYPE_HOST = 1 << 2;
    public final int EVENT_TYPE_LD = 1 << 3;
    public final int EVENT_TYPE_GENERALIZED = 1 << 4;

    public final int COLUMN_INDEX = 1;
    public final int COLUMN_SEVERITY = 1 << 1;
    public final int COLUMN_TYPE = 1 << 2;
    public final int COLUMN_TIME = 1 << 3;

    /**
     * VDS types run from bit 0 to bit 12, so all thirteen flags fit in one int.
     */
    public final int VDS_TYPE_UNKNOWN = 1;
    public final int VDS_TYPE_PACK = 1 << 1;
    public final int VDS_TYPE_VOLUME = 1 << 2;
    public final int VDS_TYPE_DISK = 1 << 3;
    public final int VDS_TYPE_PARTITION = 1 << 4;
    public final int VDS_TYPE_DRIVE_LETTER = 1 << 5;
    public final int VDS_TYPE_FILE_SYSTEM = 1 << 6;
    public final int VDS_TYPE_MOUNT_POINT = 1 << 7;
    public final int VDS_TYPE_SUB_SYSTEM = 1 << 8;
    public final int VDS_TYPE_CONTROLLER = 1 << 9;
    public final int VDS_TYPE_DRIVE = 1 << 10;
    public final int VDS_TYPE_LUN = 1 << 11;
    public final int VDS_TYPE_SERVICE = 1 << 12;

    public void applyView();
    public void defaultFilter();

    public void defaultColumn();

    public int getSeverityFilter();
    public int getTypeFilter();
    public int getColumnFilter();
    public Date[] getTimeFilter();

    public void setSeverityFilter(int i);
    public void setTypeFilter(int t);
    public void setColumnFilter(int t);
    public void setTimeFilter(Date[] d);

}
