package jp.co.zenvanex.iabplugin

// Handed in by Unity's scripts with each call; the plug-in answers through UnitySendMessage.
interface InitializeCallback

interface PurchaseCallback

interface ConsumeCallback

interface QueryInventoryCallback
