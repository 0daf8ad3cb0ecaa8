package com.cytetra;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class CoreLock {
  static final byte[] MAGIC = "VSCORELK1".getBytes(StandardCharsets.US_ASCII);
  static final int MIN_LAYERS = 50, MAX_LAYERS = 1000;
  private static final SecureRandom RANDOM = new SecureRandom();

  interface Progress { void onProgress(int percent); }
  static final class Result {
    final byte[] container; final String recap; final int layerCount;
    Result(byte[] c, String r, int n) { container = c; recap = r; layerCount = n; }
  }

  private CoreLock(){}
  static boolean isCoreLock(byte[] in){
    if (in == null || in.length < MAGIC.length + 4) return false;
    for (int i=0;i<MAGIC.length;i++) if (in[i]!=MAGIC[i]) return false; return true;
  }
  static Result encrypt(byte[] input, String fileName, String mimeType, Progress progress) throws Exception {
    int layers = MIN_LAYERS + RANDOM.nextInt(MAX_LAYERS-MIN_LAYERS+1);
    String safeName = fileName==null||fileName.isEmpty()?"file":fileName;
    String safeMime = mimeType==null||mimeType.isEmpty()?"application/octet-stream":mimeType;
    byte[] k0 = PqCrypto.random(32), iv0 = PqCrypto.random(12);
    byte[] data = PqCrypto.gcm(true,k0,iv0,null,input);
    List<String> lines = new ArrayList<>();
    lines.add("LAYER 0 (MASTER) | AES-256-GCM | key="+PqCrypto.b64(k0)+" | iv="+PqCrypto.b64(iv0));
    int every = Math.max(1, layers/100);
    for (int l=1;l<=layers;l++){
      if (RANDOM.nextBoolean()){ PqCrypto.KeyPair kp=PqCrypto.generateKeyPair(); data=PqCrypto.encrypt(data,"","application/octet-stream",kp.publicKey,kp.keyId); lines.add("LAYER "+l+" | ML-KEM-768 | secretKey="+PqCrypto.b64(kp.secretKey)+" | keyId="+kp.keyId); Arrays.fill(kp.secretKey,(byte)0);}
      else { byte[] k=PqCrypto.random(32), iv=PqCrypto.random(12); data=PqCrypto.gcm(true,k,iv,null,data); lines.add("LAYER "+l+" | AES-256-GCM | key="+PqCrypto.b64(k)+" | iv="+PqCrypto.b64(iv)); Arrays.fill(k,(byte)0);}
      if (progress!=null && (l%every==0 || l==layers)) progress.onProgress((int)Math.round(100.0*l/layers));
    }
    Arrays.fill(k0,(byte)0); String created=Instant.now().toString(); JSONObject h=new JSONObject();
    h.put("mode","core-lock");h.put("version",1);h.put("fileName",safeName);h.put("mimeType",safeMime);h.put("originalSize",input.length);h.put("layerCount",layers);h.put("createdAt",created);
    byte[] hb=h.toString().getBytes(StandardCharsets.UTF_8); ByteBuffer out=ByteBuffer.allocate(MAGIC.length+4+hb.length+data.length); out.put(MAGIC).putInt(hb.length).put(hb).put(data);
    return new Result(out.array(),recap(safeName,created,layers,lines),layers);
  }
  private static String recap(String file,String date,int layers,List<String> lines){StringBuilder b=new StringBuilder();b.append("=== VAULT SEMPLICE \u2014 CORE LOCK \u2014 DOCUMENTO DI RECUPERO / RECOVERY DOCUMENT ===\n\n");b.append("File originale / Original file: ").append(file).append("\n").append("Creato il / Created at: ").append(date).append("\n").append("Numero di strati / Layer count: ").append(layers).append(" (+1 strato master / +1 master layer)\n\n");b.append("ATTENZIONE (IT): questo documento contiene TUTTE le chiavi necessarie per decifrare\nil file .vault collegato. Conservalo in un posto DIVERSO dal file .vault. Chiunque\nabbia sia questo documento sia il file .vault puo' decifrare il contenuto. Non\nmodificare, rinominare o riordinare le righe: la decifratura richiede la sequenza\nesatta e originale.\n\n");b.append("WARNING (EN): this document contains ALL the keys required to decrypt the linked\n.vault file. Keep it in a place DIFFERENT from the .vault file. Anyone holding both\nthis document and the .vault file can decrypt the content. Do not edit, rename or\nreorder the lines below: decryption needs the exact original sequence.\n\n");b.append("--- SEQUENZA STRATI / LAYER SEQUENCE ---\n");for(String s:lines)b.append(s).append('\n');b.append("--- FINE DOCUMENTO / END OF DOCUMENT ---\n\n");b.append("Vault Semplice riconosce automaticamente il file .vault Core Lock: nella sezione\n\"Apri un vault\" carica il file .vault e questo documento per recuperare il\ncontenuto originale. / Vault Semplice automatically recognizes the Core Lock\n.vault file: in the \"Open a vault\" section upload the .vault file and this\ndocument to recover the original content.");return b.toString();}
  private static Map<Integer,Map<String,String>> parse(String recap){Map<Integer,Map<String,String>>m=new HashMap<>();for(String raw:recap.split("\\r?\\n")){String line=raw.trim();if(!line.startsWith("LAYER"))continue;int pipe=line.indexOf('|');if(pipe==-1)continue;Matcher n=Pattern.compile("^LAYER\\s+(\\d+)").matcher(line.substring(0,pipe).trim());if(!n.find())continue;int index=Integer.parseInt(n.group(1));String[] parts=line.substring(pipe+1).split("\\|");Map<String,String>data=new HashMap<>();data.put("algo",parts[0].trim());for(int i=1;i<parts.length;i++){String f=parts[i].trim();int eq=f.indexOf('=');if(eq!=-1)data.put(f.substring(0,eq).trim(),f.substring(eq+1).trim());}m.put(index,data);}return m;}
  static JSONObject header(byte[] in)throws Exception{if(!isCoreLock(in))throw new IllegalArgumentException("Unsupported vault");long l=ByteBuffer.wrap(in,MAGIC.length,4).getInt()&0xffffffffL;if(l==0||MAGIC.length+4+l>in.length)throw new IllegalArgumentException("Invalid vault");return new JSONObject(new String(in,MAGIC.length+4,(int)l,StandardCharsets.UTF_8));}
  static VaultCrypto.DecryptedVault decrypt(byte[] in,String recap,Progress progress){try{JSONObject h=header(in);if(!"core-lock".equals(h.optString("mode")))throw new IllegalStateException();int n=h.getInt("layerCount");Map<Integer,Map<String,String>>layers=parse(recap);if(layers.size()!=n+1)throw new IllegalStateException();int len=ByteBuffer.wrap(in,MAGIC.length,4).getInt();byte[] cur=Arrays.copyOfRange(in,MAGIC.length+4+len,in.length);int every=Math.max(1,n/100);for(int l=n;l>=1;l--){Map<String,String>p=layers.get(l);if(p==null)throw new IllegalStateException();if("ML-KEM-768".equals(p.get("algo")))cur=PqCrypto.decrypt(cur,PqCrypto.unb64(p.get("secretKey")),p.get("keyId")).bytes;else cur=PqCrypto.gcm(false,PqCrypto.unb64(p.get("key")),PqCrypto.unb64(p.get("iv")),null,cur);if(progress!=null&&((n-l+1)%every==0||l==1))progress.onProgress((int)Math.round(100.0*(n-l+1)/n));}Map<String,String>m=layers.get(0);if(m==null)throw new IllegalStateException();byte[] finalBytes=PqCrypto.gcm(false,PqCrypto.unb64(m.get("key")),PqCrypto.unb64(m.get("iv")),null,cur);if(finalBytes.length!=h.getLong("originalSize"))throw new IllegalStateException();return new VaultCrypto.DecryptedVault(finalBytes,h.optString("fileName","file"),h.optString("mimeType","application/octet-stream"));}catch(Exception ex){throw new IllegalStateException("Unable to unlock key or file");}}
}
