package com.welrimex.app.firewall

import java.util.Locale

/**
 * DNS 파싱/빌드 유틸. 패키지 로컬 전용(프레임워크에 의존 안 함).
 *  - [parseDnsQuery]: IPv4/UDP/포트53 쿼리에서 도메인·qtype 추출.
 *    오프셋 명시 추출이라 IPv4 가변 IHL(옵션)에도 대응.
 *  - [buildSinkholeResponse]: 쿼리의 질문 섹션만 살리고 응답 코드를 0.0.0.0(A) sinkhole 로.
 *  - [buildResponsePacket]: 유저 측이 '서버 DNS'로 알고 보낸 쿼리에 스푸핑 응답을 실어 IP/UDP
 *    재조립. src/dst 주소·포트를 swap.
 */
object DnsUtils {
    private const val PROTO_UDP = 17

    /** DNS 질문을 담은 파싱 결과 */
    class Parsed(
        val srcIp: ByteArray, val dstIp: ByteArray,
        val srcPort: Int, val dstPort: Int,
        val dns: ByteArray,        // UDP 길이에 맞춰 잘라 복사한 DNS 페이로드
        val qName: String,
        val qType: Int,
        val questionEnd: Int,      // DNS 레이블 기준 — 질문 섹션 끝 (sinkhole 본문이 시작될 자리)
    )

    /**
     * len 바이트짜리 '숏 읽기' 버퍼에서 IPv4/UDP/포트53 DNS 쿼리를 파싱한다.
     * DNS 질문이 아니면(잘린 패킷 / TCP / 다른 포트 / DNS 레코드가 아닌 UDP) null.
     */
    fun parseDnsQuery(packet: ByteArray, len: Int): Parsed? {
        if (len < 40) return null                                              // IPv4(20) + UDP(8) + DNS 12
        if ((packet[0].toInt() ushr 4 and 0xF) != 4) return null              // IPv4 만
        val ihl = (packet[0].toInt() and 0xF) * 4
        if (ihl < 20 || len < ihl + 8) return null
        if (packet[9].toInt() and 0xFF != PROTO_UDP) return null
        val srcIp = packet.copyOfRange(12, 16)
        val dstIp = packet.copyOfRange(16, 20)
        val srcPort = u16(packet, ihl); val dstPort = u16(packet, ihl + 2)
        if (dstPort != 53) return null                                         // DNS 포트만

        val udpLen = u16(packet, ihl + 4) - 8
        val dnsLen = udpLen.coerceAtMost(len - (ihl + 8))
        if (dnsLen < 12) return null
        val dns = packet.copyOfRange(ihl + 8, ihl + 8 + dnsLen)

        // 첫 질문의 QNAME: dns[12..] 에서 레이블 순회, 0 바이트로 종료.
        var off = 12
        val sb = StringBuilder()
        while (off < dns.size) {
            val l = dns[off].toInt() and 0xFF
            if (l == 0) { off++; break }
            if (l and 0xC0 == 0xC0) { off += 2; break }                        // 포인터 — 기록된 쿼리엔 드묾
            off++
            if (off + l > dns.size) return null
            repeat(l) { sb.append((dns[off + it].toInt() and 0xFF).toChar()) }
            sb.append('.'); off += l
        }
        if (off + 4 > dns.size) return null
        val questionEnd = off + 4                                              // QTYPE(2) + QCLASS(2)
        val qType = u16(dns, off)
        val qName = sb.toString().trimEnd(*charArrayOf()).lowercase()
        if (qName.isEmpty()) return null                                       // 빈 이름(루트) 질문은 무시
        return Parsed(srcIp, dstIp, srcPort, dstPort, dns, qName, qType, questionEnd)
    }

    /**
     * 매칭된 블록 쿼리용 sinkhole 응답: 질문 섹션만 유지 + RCODE=NOERROR.
     * A 질문은 단일 A 레코드 0.0.0.0 (ANCOUNT=1) 으로, 그 외에는 빈 answer.
     */
    fun buildSinkholeResponse(p: Parsed): ByteArray {
        val wantA = p.qType == 1                    // QTYPE A
        val q = p.questionEnd                       // DNS-레이블 end (== p.dns.size if no trailer)
        val out = ByteArray(q + (if (wantA) 16 else 0))
        p.dns.copyInto(out, 0, 0, q)
        // byte 0..11 = 원래의 12-byte DNS 헤더. 처음 두 바이트(txn id) 보존.
        out[2] = 0x81.toByte()                     // QR + RD
        out[3] = 0x80.toByte()                     // RA + RCODE=NOERROR
        out[4] = 0; out[5] = 1                     // QDCOUNT
        out[6] = 0; out[7] = if (wantA) 1 else 0   // ANCOUNT (A=1 / 그 외 0)
        out[8] = 0; out[9] = 0                     // NS
        out[10] = 0; out[11] = 0                   // AR
        if (wantA) {
            var o = q
            out[o++] = 0xC0.toByte(); out[o++] = 12 // NAME: 포인터로 QNAME
            out[o++] = 0; out[o++] = 1              // TYPE A
            out[o++] = 0; out[o++] = 1              // CLASS IN
            out[o++] = 0; out[o++] = 0; out[o++] = 0; out[o++] = 60   // TTL = 60s
            out[o++] = 0; out[o++] = 4              // RDLENGTH
            out[o++] = 0; out[o++] = 0; out[o++] = 0; out[o] = 0      // RDATA 0.0.0.0
        }
        return out
    }

    /**
     * dnsResponse 가 담긴, 유저가 '서버 DNS'로 알고 보낸 쿼리에 대한 응답 IPv4/UDP 패킷을 반환.
     * 유저 측에 fd 로 다시 쓰기 위한 형태. src/dst 주소·포트를 swap.
     */
    fun buildResponsePacket(req: Parsed, dnsResponse: ByteArray): ByteArray {
        val totalLen = 20 + 8 + dnsResponse.size
        val pkt = ByteArray(totalLen)
        pkt[0] = 0x45.toByte()                                                 // v4 + IHL=5
        pkt[1] = 0x00                                                           // TOS
        pkt[2] = (totalLen ushr 8).toByte(); pkt[3] = (totalLen and 0xFF).toByte()
        pkt[8] = 64                                                             // TTL
        pkt[9] = PROTO_UDP.toByte()
        req.dstIp.copyInto(pkt, 12, 0, 4)            // src = 원래 dst
        req.srcIp.copyInto(pkt, 16, 0, 4)            // dst = 유저
        val csum = checksum(pkt, 0, 20)
        pkt[10] = (csum ushr 8).toByte(); pkt[11] = (csum and 0xFF).toByte()
        // UDP 헤더 @ byte 20
        pkt[20] = 0; pkt[21] = 53                     // src port = 53 (DNS 서버 응답처럼)
        pkt[22] = (req.srcPort ushr 8).toByte(); pkt[23] = (req.srcPort and 0xFF).toByte()
        val udpLen = 8 + dnsResponse.size
        pkt[24] = (udpLen ushr 8).toByte(); pkt[25] = (udpLen and 0xFF).toByte()
        // byte 26-27 = UDP checksum = 0 (허용)
        dnsResponse.copyInto(pkt, 28, 0, dnsResponse.size)
        return pkt
    }

    private fun u16(b: ByteArray, off: Int) =
        ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

    /** 1's complement 체크섬 over b[off, off+len). IP 레이어 체크섬용. */
    private fun checksum(b: ByteArray, off: Int, len: Int): Int {
        var s = 0; var i = off; var l = len
        while (l > 1) { s += ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF); i += 2; l -= 2 }
        if (l > 0) s += (b[i].toInt() and 0xFF) shl 8
        while (s ushr 16 != 0) s = (s and 0xFFFF) + (s ushr 16)
        return (s.inv()) and 0xFFFF
    }
}
