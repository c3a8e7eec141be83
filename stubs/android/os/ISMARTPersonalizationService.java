// Stand-in for the board's platform interface android.os.ISMARTPersonalizationService, the binder
// interface of the "SMARTPersonalizationService" system service. Local binders only.
package android.os;

public interface ISMARTPersonalizationService extends IInterface {
    String getCurrentUserName() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTPersonalizationService {
        private static final String DESCRIPTOR = "android.os.ISMARTPersonalizationService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTPersonalizationService asInterface(IBinder binder) {
            return binder == null ? null : (ISMARTPersonalizationService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
