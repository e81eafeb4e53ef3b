package com.brivono.fs.trframework;

/**
Entities that carry a row id from the app's local database.
*/
public interface RowIdentified extends LocationSource
{
   /**
   @return the local row id
   */
   Integer getRowId();
}
