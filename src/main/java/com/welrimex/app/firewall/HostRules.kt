package com.welrimex.app.firewall

/**
 * 커스텀 호스트 규칙 매칭 — 순수 함수. 한 entry 는 그 자신 + 모든 하위 호스트와 매칭
 * (`a.com` 이 `www.a.com` 을 잡음).
 */
object HostRules {

    fun normalize(raw: String): String {
        val s = raw.trim().lowercase()
        // 호스트 추출: URL 스킴, 경로, 옵션 리딩 와일드카드 제거.
        val noScheme = s.substringAfter("://", s)
        val noPath = noScheme.substringBefore('/')
        val noStar = noPath.removePrefix("*.")
        return noStar.trim(*charArrayOf())
    }

    /** true iff [host] 는 [pattern] (그 자신 또는 하위) */
    fun matches(host: String, pattern: String): Boolean {
        val h = host.trim().lowercase()
        return h == pattern || h.endsWith(".$pattern")
    }

    /**
     * 판정 우선순위: 어떤 block 엔트리든 승리 → 어떤 allow 엔트리 → NONE.
     */
    fun decide(host: String, blocks: Set<String>, allows: Set<String>): HostDecision = when {
        blocks.any { matches(host, it) } -> HostDecision.BLOCK
        allows.any { matches(host, it) } -> HostDecision.ALLOW
        else -> HostDecision.NONE
    }
}
