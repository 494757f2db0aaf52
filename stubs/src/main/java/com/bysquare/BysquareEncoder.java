/*
 * Stand-in for the bysquare encoder library (PAY by square), which no registry serves.
 * Written from the public PAY by square format description: the document's fields joined by
 * tabs, prefixed by their CRC32 (4 bytes, little endian), compressed by raw LZMA1 (lc=3, lp=0,
 * pb=2, dictionary 128 KiB), prefixed by the 2-byte by-square header (type Pay, version 0) and the
 * 2-byte little-endian length of the uncompressed data, then written in base32hex without padding.
 */
package com.bysquare;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import com.bysquare.document.pay.BankAccount;
import com.bysquare.document.pay.Pay;
import com.bysquare.document.pay.Payment;
import com.bysquare.document.pay.PaymentOption;

public class BysquareEncoder implements IBysquareEncoder {

  private static final String BASE32HEX = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

  @Override
  public String encodeDocumentToString(Pay pay) throws Exception {
    byte[] text = serialize(pay).getBytes(StandardCharsets.UTF_8);

    CRC32 crc = new CRC32();
    crc.update(text);
    long c = crc.getValue();
    byte[] data = new byte[text.length + 4];
    for (int i = 0; i < 4; i++) {
      data[i] = (byte) (c >>> (8 * i));
    }
    System.arraycopy(text, 0, data, 4, text.length);
    if (data.length > 0xFFFF) {
      throw new IllegalArgumentException("PAY by square document is too long");
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x00);
    out.write(0x00);
    out.write(data.length & 0xFF);
    out.write((data.length >>> 8) & 0xFF);
    out.write(compress(data));
    return base32hex(out.toByteArray());
  }

  /** Fields of the Pay document, in the order of the format, joined by tabs. */
  static String serialize(Pay pay) {
    List<String> f = new ArrayList<String>();
    f.add(""); // invoice id: none is given
    f.add(Integer.toString(pay.getPayments().size()));
    SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd");
    for (Payment p : pay.getPayments()) {
      int options = 0;
      if (p.getPaymentOptions() != null) {
        for (PaymentOption o : p.getPaymentOptions()) {
          options |= o.getCode();
        }
      }
      f.add(Integer.toString(options));
      f.add(p.getAmount() == null ? "" : BigDecimal.valueOf(p.getAmount()).setScale(2, RoundingMode.HALF_UP).toPlainString());
      f.add(nvl(p.getCurrencyCode()));
      f.add(p.getPaymentDueDate() == null ? "" : yyyymmdd.format(p.getPaymentDueDate()));
      f.add(nvl(p.getVariableSymbol()));
      f.add(nvl(p.getConstantSymbol()));
      f.add(nvl(p.getSpecificSymbol()));
      f.add(nvl(p.getOriginatorsReferenceInformation()));
      f.add(nvl(p.getPaymentNote()));
      int accounts = p.getBankAccounts() == null ? 0 : p.getBankAccounts().size();
      f.add(Integer.toString(accounts));
      for (int i = 0; i < accounts; i++) {
        BankAccount a = p.getBankAccounts().get(i);
        f.add(nvl(a.getIBAN()));
        f.add(nvl(a.getBIC()));
      }
      f.add("0"); // standing order extension
      f.add("0"); // direct debit extension
      f.add(nvl(p.getBeneficiaryName()));
      f.add(nvl(p.getBeneficiaryAddressLine1()));
      f.add(nvl(p.getBeneficiaryAddressLine2()));
    }
    return String.join("\t", f);
  }

  private static String nvl(String s) {
    return s == null ? "" : s.replace('\t', ' ');
  }

  private static byte[] compress(byte[] data) throws Exception {
    LZMA2Options options = new LZMA2Options();
    options.setDictSize(1 << 17);
    options.setLcLp(3, 0);
    options.setPb(2);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    LZMAOutputStream lzma = new LZMAOutputStream(out, options, true);
    lzma.write(data);
    lzma.finish();
    lzma.close();
    return out.toByteArray();
  }

  /** RFC 4648 base32hex, the last group filled with zero bits, no padding. */
  static String base32hex(byte[] bytes) {
    StringBuilder s = new StringBuilder((bytes.length * 8 + 4) / 5);
    int buffer = 0;
    int bits = 0;
    for (byte b : bytes) {
      buffer = (buffer << 8) | (b & 0xFF);
      bits += 8;
      while (bits >= 5) {
        s.append(BASE32HEX.charAt((buffer >>> (bits - 5)) & 0x1F));
        bits -= 5;
      }
    }
    if (bits > 0) {
      s.append(BASE32HEX.charAt((buffer << (5 - bits)) & 0x1F));
    }
    return s.toString();
  }
}
