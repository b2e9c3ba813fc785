// Stand-in for the Tencent XG push SDK: a notification the SDK has shown (the app reads nothing of it).
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
