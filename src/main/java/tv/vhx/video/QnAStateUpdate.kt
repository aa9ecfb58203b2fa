/*
 * Builds or refreshes the Q&A tab state, then updates the floating button; nothing happens without
 * a loaded Q&A.
 */
package tv.vhx.video

import tv.vhx.api.models.live.QnASettings

internal suspend fun VideoDetailsFragment.updateQnAState(settings: QnASettings?) {
    val qna = model.qNaController.value?.getQnA() ?: return
    _qNaTabState.value =
        if (_qNaTabState.value == null) {
            createQnATabState(settings)
        } else {
            // Only the anonymous flag changes here; null settings count as not disabled.
            _qNaTabState.value?.copy(
                isAnonymousQuestionsDisabled = settings?.isAnonymousQuestionsDisabled == true
            )
        }

    updateFloatingButton(VideoDetailTab.QnATab(_qNaTabState.value ?: return))
}
