/*
 * Holds one process-wide listener manager and one broadcaster manager so callers without the
 * activity reach the same LiveBroadcastManager objects. The set methods register instances, and
 * the context-taking getters return the registered instance or, if the slot is empty, create and
 * store one. Reads go straight to the volatile fields, while writes and fallback creation run
 * under this object's lock, so two callers racing on an empty slot end up sharing one instance. A
 * later set call replaces whatever is stored, including a fallback, and logs both identity hashes.
 */
package com.example.toa

import android.content.Context
import android.util.Log

/**
 * Global registry for LiveBroadcastManager instances, so that all callers
 * share the same listener and broadcaster manager.
 */
object ManagerRegistry {
    private const val TAG = "ManagerRegistry"
    
    /**
     * Volatile so the unlocked reads in the getters see a manager that another thread stored under
     * the lock.
     */
    @Volatile
    private var listenerManagerRef: LiveBroadcastManager? = null
    
    @Volatile
    private var broadcasterManagerRef: LiveBroadcastManager? = null
    
    /**
     * Get active listener manager
     */
    fun getActiveListenerManager(): LiveBroadcastManager? = listenerManagerRef
    
    /**
     * Get active broadcaster manager
     */
    fun getActiveBroadcasterManager(): LiveBroadcastManager? = broadcasterManagerRef
    
    /**
     * Register listener manager instance
     */
    fun setListenerManager(mgr: LiveBroadcastManager) {
        // The hash comparison only decides whether to warn; the new manager is stored either way.
        synchronized(this) {
            val oldHash = listenerManagerRef?.let { System.identityHashCode(it) }
            val newHash = System.identityHashCode(mgr)
            
            // A first registration (oldHash null) and re-registering the same object log no
            // warning.
            if (oldHash != null && oldHash != newHash) {
                Log.w(TAG, "⚠️ Replacing listener manager instance: old=$oldHash new=$newHash")
            }
            
            listenerManagerRef = mgr
            Log.d(TAG, "✓ Listener manager registered: hash=$newHash")
        }
    }
    
    /**
     * Register broadcaster manager instance
     */
    fun setBroadcasterManager(mgr: LiveBroadcastManager) {
        synchronized(this) {
            val oldHash = broadcasterManagerRef?.let { System.identityHashCode(it) }
            val newHash = System.identityHashCode(mgr)
            
            if (oldHash != null && oldHash != newHash) {
                Log.w(TAG, "⚠️ Replacing broadcaster manager instance: old=$oldHash new=$newHash")
            }
            
            broadcasterManagerRef = mgr
            Log.d(TAG, "✓ Broadcaster manager registered: hash=$newHash")
        }
    }
    
    /**
     * Get or create listener manager - lazy initialization fallback
     * used when no listener manager has been registered yet
     */
    fun getListenerManager(context: Context?): LiveBroadcastManager {
        // Fast path without the lock: once a manager is stored, callers never synchronize.
        listenerManagerRef?.let { return it }
        
        // The second check inside the lock covers two threads that both saw null: the later one
        // returns the first one's manager instead of building another.
        synchronized(this) {
            // Double-check after acquiring lock
            listenerManagerRef?.let { return it }
            
            Log.w(TAG, "⚠️ FALLBACK: No listener manager registered yet — creating temporary one (this may cause instance mismatch!)")
            Log.w(TAG, "   Call setListenerManager() in MainActivity.onCreate() to prevent this")
            
            // The context matters only on this path: a null context with nothing stored throws,
            // while with a manager stored any context, even null, works. Keeping the application
            // context means the shared manager holds no Activity reference.
            val context = context?.applicationContext ?: throw Exception("Context required")
            val newManager = LiveBroadcastManager(context)
            // Stored so every later call returns this instance until setListenerManager replaces
            // it.
            listenerManagerRef = newManager
            
            Log.d(TAG, "✓ Created fallback listener manager: hash=${System.identityHashCode(newManager)}")
            Log.w(TAG, "   ⚠️ If MainActivity later registers a different instance, there will be a mismatch!")
            return newManager
        }
    }
    
    /**
     * Get or create broadcaster manager - lazy initialization fallback
     * used when no broadcaster manager has been registered yet
     */
    @Throws(Exception::class)
    fun getBroadcasterManager(context: Context?): LiveBroadcastManager {
        // Same double-checked creation as getListenerManager, applied to the broadcaster slot.
        broadcasterManagerRef?.let { return it }
        
        synchronized(this) {
            // Double-check after acquiring lock
            broadcasterManagerRef?.let { return it }
            
            Log.w(TAG, "⚠️ FALLBACK: No broadcaster manager registered yet — creating temporary one (this may cause instance mismatch!)")
            Log.w(TAG, "   Call setBroadcasterManager() in MainActivity.onCreate() to prevent this")
            
            val context = context?.applicationContext ?: throw Exception("Context required")
            val newManager = LiveBroadcastManager(context)
            broadcasterManagerRef = newManager
            
            Log.d(TAG, "✓ Created fallback broadcaster manager: hash=${System.identityHashCode(newManager)}")
            Log.w(TAG, "   ⚠️ If MainActivity later registers a different instance, there will be a mismatch!")
            return newManager
        }
    }
    
    /**
     * Check registry status (for debugging)
     */
    fun debugStatus(): String {
        // Identity hashes let two status lines be compared to see whether a stored instance
        // changed between calls.
        val listenerHash = listenerManagerRef?.let { System.identityHashCode(it) } ?: "null"
        val broadcasterHash = broadcasterManagerRef?.let { System.identityHashCode(it) } ?: "null"
        return "Manager Status: listener=$listenerHash, broadcaster=$broadcasterHash"
    }
}
