// Stand-in for the Tencent XG push SDK: outcome of a registration (the app reads nothing of it).
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
