package az.uda.cloud

// Реакция на ошибку:
//   RETRY_LATER       повторить позже
//   SIGN_IN           только после входа
//   NEW_UPLOAD        нужна новая загрузка
//   THIS_FILE_FAILED  проблема в этом файле
//   NO_SPACE          нет места
enum class Reaction { RETRY_LATER, SIGN_IN, NEW_UPLOAD, THIS_FILE_FAILED, NO_SPACE }
