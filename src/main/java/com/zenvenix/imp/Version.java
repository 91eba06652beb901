package com.zenvenix.imp;

/**
 * Build and release information.
 **/
public class Version
{
   /** Major number **/
   public static final int major = 6;

   /** Minor number **/
   public static final int minor = 0;

   /** Release name **/
   public static String name = "Release 6.0 Service Pack 5";

   /** Build name and time **/
   public static String build = "2001-05-03 09:45:56 on build-host.example";
      
   /** Copyright notice **/
   public static String copyright = "Copyright (c) 1996-2001 by Example Vendor. All rights reserved.";
      
   /** Expiration time **/
   public static long expires = Long.MAX_VALUE;
}
