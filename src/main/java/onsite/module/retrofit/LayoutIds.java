package onsite.module.retrofit;

/**
 * Identifiers of the layouts of the server list screen.
 */
public final class LayoutIds {

    /**
     * The activity layout must contain RECYCLER_ID. The item layout must contain TITLE_ID and
     * DETAIL_ID.
     */
    public static final int ACTIVITY_LAYOUT = R.layout.activity_server_list;

    public static final int ITEM_LAYOUT = R.layout.item_server_adapter;

}
