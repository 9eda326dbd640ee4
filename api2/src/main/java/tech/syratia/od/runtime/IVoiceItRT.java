/*
 * Marker type with no members, implemented by RTCommon.
 */
package tech.syratia.od.runtime;

public interface IVoiceItRT {
}
