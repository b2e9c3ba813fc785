// Stand-in for the Easemob chat SDK: its file transfer helper (the app only declares a field of it).
package com.easemob.cloud;

public class HttpFileManager {
}
