package com.dalmerio.od.api2;

import com.avaya.sce.runtimecommon.IRuntimeSession;

import tech.syratia.od.runtime.BasePluggableExecutable;
import tech.syratia.od.runtime.IResponseCodes;
import tech.syratia.od.runtime.RTCommon;

/**
 * Base class for the CCBuilder Plugin.
 *
 */
public abstract class Api2PluggableExecutable extends BasePluggableExecutable {

    /**
     * VoiceIt instance
     */
    private VoiceIt2 mVoiceIt;

    /**
     * Created lazily by getResponseCodes; read that method instead of this field.
     */
    private IResponseCodes respCodes;

    /**
     * Create VoiceIt Base Plugin
     *
     * @param contextVarName Output implicit extensions variable name
     */
    protected Api2PluggableExecutable(String contextVarName) {
        // The context variable names the output variable that receives this plugin's results.
        super(contextVarName);
    }

    /**
     * Return a configured VoiceIt instance
     */
    protected VoiceIt2 getApi() {
        // Set only in execute, so this returns null until execute has run for the current session.
        return mVoiceIt;
    }

    /* (non-Javadoc)
     * @see tech.syratia.od.runtime.BasePluggableExecutable#getResponseCodes()
     */
    @Override
    protected IResponseCodes getResponseCodes() {
        // Builds the code table on first use and reuses it for later calls on this instance.
        if (RTCommon.isEmpty(respCodes)) {
            respCodes = new ResponseCodes();
        }
        return respCodes;
    }

    @Override
    protected String getLanguageContext() {
        // Subclasses read their default language from this host configuration key.
        return VoiceIt2Utils.CONTEXT_PARAM_KEY_DEFAULT_LANGUAGE;
    }

    /* (non-Javadoc)
     * @see tech.syratia.od.runtime.BasePluggableExecutable#execute(com.avaya.sce.runtimecommon.IRuntimeSession)
     */
    @Override
    public void execute(IRuntimeSession mySession) {
        // The client must be built before super.execute, because subclass operations call getApi
        // during that call.
        mVoiceIt = VoiceIt2Utils.getVoiceItApi(mySession);
        super.execute(mySession);
    }
}
