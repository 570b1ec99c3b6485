package net.alhazmy13.gota;

/**
 * Stand-in for the Gota permission library's answer, which is not served here. Its callers read
 * nothing from it: they check each permission again.
 */
public class GotaResponse {
}
