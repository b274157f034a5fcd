/*
 * Error text for a purchase requested before any inventory query.
 */
package jp.co.zenvanex.iabplugin

object IABConstants {
    const val NOT_QUERY_INVENTORY_ERROR = "Inventory has not been queried. Call queryInventory before purchaseProduct."
}
