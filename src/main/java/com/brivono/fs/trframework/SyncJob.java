package com.brivono.fs.trframework;

// =================================================================
/** A synchronization job and its timing.
*/
public final class SyncJob
{
   // ---------------------------------------------------------------------
   private SyncType syncType = SyncType.TRSyncTypeFull;
   private long startTime;
   private long endTime;

   private FrameworkController.ErrorCallback listener;
   private SyncObserver observer;
   private RowIdentified result;

   // ----------------------------------------
   private SyncJob(SyncType syncType, SelectionMode selectionMode, String appSyncCode)
   {
      this.syncType = syncType;
   }

   // ----------------------------------------
   /**
   Creates an automatic full sync job.

   @param appSyncCode arbitrary word
   @return an initialized job object
   */
   static SyncJob createAutomatic(String appSyncCode)
   {
      return new SyncJob(SyncType.TRSyncTypeFull, SelectionMode.Automatic, appSyncCode);
   }

   // ----------------------------------------
   /**
   Creates a manual synchronization job.

   @param syncType identifies the activities that will be performed during this synchronization cycle.
   @return initialized job object
   */
   public static SyncJob createManual(SyncType syncType)
   {
      // Manual jobs are created with an empty app sync code.
      return new SyncJob(syncType, SelectionMode.Manual, "");
   }

   // ----------------------------------------
   RowIdentified getResult()
   {
      return result;
   }

   void setStartTime(long startTime)
   {
      this.startTime = startTime;
   }

   void setEndTime(long endTime)
   {
      this.endTime = endTime;
   }

   void setResult(RowIdentified result)
   {
      this.result = result;
   }

   final FrameworkController.ErrorCallback getListener() { return listener; }

   /**
    * Only Full and Activity syncs include the activity upload.
    */
   final boolean includesActivity()
   {
      switch (syncType) {
         case TRSyncTypeFull: return true;
         case TRSyncTypeActivity: return true;
         default: break;
      }

      return false;
   }

   /**
    * Only Full and Credentials syncs carry credentials.
    */
   final boolean includesCredentials()
   {
      switch (syncType) {
         case TRSyncTypeFull: return true;
         case TRSyncTypeCredentials: return true;
         default: break;
      }

      return false;
   }

   // ----------------------------------------
   public final long getDuration()
   {
      // This is end minus start, in whatever unit the times were set in. For example, 1500 - 1000
      // gives 500. It is negative if the end time was never set.
      return endTime - startTime;
   }

   final void setObserver(SyncObserver observer)
   {
      this.observer = observer;
   }

   // ----------------------------------------
   public final void setListener(FrameworkController.ErrorCallback listener)
   {
      this.listener = listener;
   }
}
