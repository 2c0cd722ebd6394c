/*
 * Persists one encrypted JSON PIN record in private shared preferences and checks PIN attempts
 * against it with a lockout. Each data method holds the PinStore class lock, so each read, check
 * and save runs as one step within the process. TokenStore encrypts the record, and PinEngine
 * supplies salts, hashes, format checks, the clock adjustment and delays. A version string renewed
 * on each set shows callers whether the record changed since they read it, and reset fields record
 * which reset produced the PIN.
 */
package com.vellebex.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.UUID;

import org.json.JSONObject;

/** Stores the encrypted, salted PIN record. */
final class PinStore {
    private final SharedPreferences prefs; PinStore(Context c){prefs=c.getSharedPreferences("terminal-app-pin",Context.MODE_PRIVATE);}
    /**
     * An empty record means no PIN yet, unless the initialized flag shows one was saved before,
     * which is an error. A wrong format, a salt other than 16 bytes, a hash other than 32 bytes or
     * a negative counter fails with the same message as a record that cannot be decrypted or
     * parsed.
     */
    private JSONObject read()throws Exception{String b=prefs.getString("record",""); if(b.isEmpty()){if(prefs.getBoolean("initialized",false))throw new Exception("PIN kaydı okunamadı. Yönetici sıfırlaması gerekli."); return null;} try{JSONObject o=new JSONObject(TokenStore.decrypt(b)); if(o.getInt("format")!=1||decode(o.getString("salt")).length!=16||decode(o.getString("hash")).length!=32||o.getInt("failures")<0||o.getLong("until")<0||o.getLong("last")<0)throw new Exception(); return o;}catch(Exception e){throw new Exception("PIN kaydı doğrulanamadı. Yönetici sıfırlaması gerekli.");}}
    private byte[] decode(String v){return Base64.decode(v,Base64.NO_WRAP);} private String encode(byte[] v){return Base64.encodeToString(v,Base64.NO_WRAP);}
    /**
     * commit writes synchronously, so a failed write surfaces here; the initialized flag lets read
     * tell a lost record from one never set.
     */
    private void save(JSONObject o)throws Exception{String b=TokenStore.encrypt(o.toString()); if(!prefs.edit().putString("record",b).putBoolean("initialized",true).commit())throw new Exception("PIN kaydedilemedi. Yeniden deneyin.");}
    boolean configured()throws Exception{synchronized(PinStore.class){return read()!=null;}} String version()throws Exception{synchronized(PinStore.class){JSONObject o=read(); return o==null?"":o.getString("version");}}
    /**
     * Remaining lockout in milliseconds, 0 when no PIN is set or the deadline has passed.
     */
    long waitMillis()throws Exception{synchronized(PinStore.class){JSONObject o=read(); if(o==null)return 0; long now=PinEngine.effectiveNow(System.currentTimeMillis(),o.getLong("last")); return Math.max(0,o.getLong("until")-now);}}
    /**
     * The lockout is checked before the PIN format or hash, so attempts during it change nothing.
     * A failure raises the count, capped at 100, and a success resets it to 0; both save a new
     * deadline and last time. The wait is rounded up to whole seconds: 1500 ms shows as 2.
     */
    boolean verify(String pin)throws Exception{synchronized(PinStore.class){JSONObject o=read(); if(o==null)throw new Exception("Önce uygulama PIN kodunu belirleyin."); long now=PinEngine.effectiveNow(System.currentTimeMillis(),o.getLong("last")); if(o.getLong("until")>now)throw new Exception("Çok fazla deneme. "+((o.getLong("until")-now)+999)/1000+" saniye bekleyin."); if(!PinEngine.valid(pin))throw new Exception("PIN tam 6 rakam olmalı."); boolean ok=PinEngine.verify(pin,decode(o.getString("salt")),decode(o.getString("hash"))); int f=ok?0:Math.min(100,o.getInt("failures")+1); o.put("failures",f).put("until",now+PinEngine.delay(f)).put("last",now); save(o); return ok;}}
    /**
     * A normal change, with an empty resetId, needs expectedVersion to match the stored version
     * and keeps the stored reset fields. A reset accepts an unreadable record and is refused when
     * the same device already applied this generation or a later one. Each save gets a fresh
     * version, salt and zero failures. applied is true only when the stored device, generation and
     * non-empty resetId all match.
     */
    void set(String pin,String device,int generation,String resetId,String expectedVersion)throws Exception{synchronized(PinStore.class){if(resetId.isEmpty()&&!version().equals(expectedVersion))throw new Exception("PIN kaydı değişti. Girişi yeniden açın."); JSONObject old;try{old=read();}catch(Exception e){if(resetId.isEmpty())throw e;old=null;} if(!resetId.isEmpty()&&old!=null&&device.equals(old.optString("resetDevice"))&&generation<=old.optInt("resetGeneration"))throw new Exception("Bu sıfırlama zaten uygulandı. Durumu yeniden kontrol edin."); if(resetId.isEmpty()&&old!=null){device=old.optString("resetDevice");generation=old.optInt("resetGeneration");resetId=old.optString("resetId");} if(!PinEngine.valid(pin))throw new Exception("PIN tam 6 rakam olmalı."); byte[] s=PinEngine.salt(); JSONObject o=new JSONObject().put("format",1).put("version",UUID.randomUUID().toString()).put("salt",encode(s)).put("hash",encode(PinEngine.derive(pin,s))).put("failures",0).put("until",0).put("last",System.currentTimeMillis()).put("resetDevice",device).put("resetGeneration",generation).put("resetId",resetId); save(o);}} boolean applied(String device,JSONObject reset)throws Exception{synchronized(PinStore.class){JSONObject o=read(); return o!=null&&o.optString("resetDevice").equals(device)&&o.optInt("resetGeneration")==reset.optInt("generation")&&o.optString("resetId").equals(reset.optString("resetId"))&&!o.optString("resetId").isEmpty();}}
}
