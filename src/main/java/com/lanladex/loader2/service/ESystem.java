/*
 * Detects the operating-system family from os.name and builds, for each family, the paths for the
 * application's base folder, roaming data, config file, older folder locations and admin settings.
 * Setting the lanladex.dev system property moves the base, roaming and config paths under a folder
 * relative to the working directory. On Linux the folder name is lowercased.
 */
package com.lanladex.loader2.service;

import java.io.File;
import java.io.FilenameFilter;

public enum ESystem {
  VISTA,XP,OSX,LINUX;
  public static final String CONFIG_FILENAME = "Lanladex.cfg";
  public static final String BASE_DIR = "Lanladex";
  public static final String ROAM_DIR = "Roaming";
  
  /**
   * Any Windows name containing vista or 7 maps to VISTA, so "Windows 7" is VISTA and "Windows 10"
   * is XP; every name without windows or os x maps to LINUX.
   */
  public static ESystem guess(){
    String o =System.getProperty("os.name").toLowerCase();
    if (o.contains("windows")){
      if (o.contains("vista")||o.contains("7")) return VISTA;
      else return XP;
    }else if(o.contains("os x")){
      return OSX;
    }else{
      return LINUX;
    }
  }
  
  /**
   * Windows prefers LOCALAPPDATA, then APPDATA; with neither set, it falls back to the user's home
   * folder.
   */
  public File findBase(){
    // When the lanladex.dev property is set, paths are relative to the working directory.
    if(isDev())return new File(getBaseName());
    switch(this){
      case VISTA:
      case XP:
        String appDataPath;
        if((appDataPath=System.getenv("LOCALAPPDATA"))!=null){
          return new File(appDataPath,getBaseName());
        }else if ((appDataPath=System.getenv("APPDATA"))!=null){
          return new File(appDataPath,getBaseName());
        }
        break;
      case OSX:
        return new File(System.getProperty("user.home"),"Library/Application Support/"+getBaseName());
      case LINUX:
        return new File(System.getProperty("user.home"),getBaseName());
    }
    return new File(System.getProperty("user.home"),getBaseName());
  }

  public File findRoam(File base){
    if(isDev())return new File(getBaseName(),ROAM_DIR);
    switch(this){
      case VISTA:
      case XP:
        String localAppDataPath,appDataPath;
        // Only when both LOCALAPPDATA and APPDATA are set is the roaming folder APPDATA/Lanladex.
        // Otherwise it is Roaming under the given base.
        if((((localAppDataPath=System.getenv("LOCALAPPDATA"))==null)
            ||((appDataPath=System.getenv("APPDATA"))==null))){
          break;
        }else{
          return new File(appDataPath,getBaseName());
        }
      default:
        return new File(base,ROAM_DIR);
    }
    return new File(base,ROAM_DIR);
  }
  
  public boolean isDev(){
    if(System.getProperty("lanladex.dev")!=null)return true;
    return false;
  }
  
  public File getConfigFile(){
    if(isDev())return new File(getBaseName(),CONFIG_FILENAME);
    File base = findBase();
    switch(this){
      
      case LINUX:
        // On Linux the config is ~/.config/Lanladex.cfg, in the parent of the base folder ~/lanladex.
        return new File(base.getParentFile(), ".config"+File.separator+CONFIG_FILENAME);
      default:
        return new File(base, CONFIG_FILENAME);
    }
  }

  /**
   * For XP, the search starts at the root of drive C and walks the folders there.
   */
  public File getOldBase(){
    switch(this){
      case VISTA:
        return new File(new File(System.getProperty("user.home")).getParentFile(), "Public/AppData/Lanladex");
      case XP:
        return findOldWindowsBase(new File("C:\\"));
      case OSX:
        return new File("/Users/Shared/LanladexSharedData");
      case LINUX:
      default:{
        return new File(System.getProperty("user.home"),"lanladex");
      }
    }
  }

  /**
   * Searches recursively, descending only into folders starting with Caleido or Program, for a
   * Lanladex* folder that contains a Data entry. Returns null if none is found.
   */
  private File findOldWindowsBase(File file) {
    if (file.exists() && file.isDirectory()) {
      FilenameFilter filter = new FilenameFilter() {
        @Override public boolean accept(File parent, String name) {
          return name.startsWith("Caleido") || name.startsWith("Lanladex") || name.startsWith("Program");
        }
      };
      File[] subs = file.listFiles(filter);
      if (subs != null) {
        for (File sub : subs) {
          if (sub.getName().startsWith("Lanladex")) {
            if (new File(sub, "Data").exists())
              return sub;
          } else {
            File inner = findOldWindowsBase(sub);
            if (inner != null)
              return inner;
          }
        }
      }
    }
    return null;
  }

  public String getBaseName(){
    if(this==LINUX)return BASE_DIR.toLowerCase();
    return BASE_DIR;
  }
  /**
   * XP and LINUX both share the hidden .lanladex folder in the user's home.
   */
  public File getOldRoam(){
    String userHome = System.getProperty("user.home");    
    if(this==VISTA){
      return new File(userHome,"/AppData/Local/Lanladex/");
    }else if(this==OSX){
      return new File(userHome,"/Library/Application Support/Lanladex/");
    }
    return new File(userHome,"/.lanladex/");
  }
  /**
   * If PROGRAMFILES is unset, the null parent leaves the path relative to the working directory.
   */
  public File getAdminSettings() {
    switch(this){
      case VISTA:
      case XP:
        String programFiles = System.getenv("PROGRAMFILES");
        return new File(programFiles,"Lanladex/lanladex.conf");
    }
    return new File("/etc/lanladex.conf");
  }
  /**
   * Expands a leading variable: on Windows "%APPDATA%\x" becomes the value of APPDATA plus "\x".
   * Elsewhere "~/x" becomes home plus "/x", and "$HOME/x" becomes HOME's value plus "/x". An empty
   * customDir throws StringIndexOutOfBoundsException.
   */
  public File resolveFile(String customDir) {
    String env = null;
    int l=0;
    switch(this){
      case VISTA:
      case XP:
        if (customDir.charAt(0)=='%'){
          l = customDir.indexOf('%',1);
          if (l>=0){
            env = System.getenv(customDir.substring(1,l));
            l++;
          }
        }
        break;
      case OSX:
      case LINUX:
      default:
        if (customDir.charAt(0)=='~'){
          env = System.getProperty("user.home");
          l = 1;
        }else if (customDir.charAt(0)=='$'){
          l = customDir.indexOf('/');
          if (l==-1)l=customDir.length();
          env = System.getenv(customDir.substring(1,l));  
        }
    }
    // An unset or empty variable leaves the path exactly as given.
    if( (env)!=null&&env.length()>0){
      return new File(env,customDir.substring(l));
    }
    return new File(customDir);    
  }
}
