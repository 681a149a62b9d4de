package co.cytero.core.api.model.response;

import java.util.ArrayList;

/**
 * Ids of the bundles the user owns.
 */
public class PurchasedBundlesResponse extends ArrayList<String> {
}
