// Stand-in (compile only) for the platform's hidden com.android.internal.telephony.ITelephony of API <= 28.
// android-all 15 still has the interface but without endCall()/answerRingingCall(); this source copy wins
// over android-all when javac compiles the callers. At run time Robolectric loads android-all's own class,
// so these calls fail inside the callers' catch blocks, as on a phone newer than API 28.
package com.android.internal.telephony;

import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

    boolean endCall() throws RemoteException;

    void answerRingingCall() throws RemoteException;
}
