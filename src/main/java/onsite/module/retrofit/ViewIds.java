package onsite.module.retrofit;

/**
 * Identifiers of the views of the server list screen.
 */
public final class ViewIds {

    /**
     * These ids must exist in the two layouts listed in LayoutIds.
     */
    public static final int RECYCLER_ID = R.id.recycler_view;

    public static final int TITLE_ID = R.id.title;

    public static final int DETAIL_ID = R.id.detail;

}
